/*
 * Lets the user replace the icon and label of one home-screen or drawer item and stores the
 * change. onCreate reads the item's package, class, id and "from" source from the launching
 * intent, then loadItemData fills dragItem from drag_drop_table (source "HOME") or from
 * drawer_edit_table, falling back to generated folder icons, icon-pack icons and the activity's
 * own label. A picker list offers a gallery row plus activities that answer the theme categories,
 * and a picked picture comes back through onActivityResult. changeLabel, resetIcon, resetLabel and
 * onActivityResult each store their edit through saveItem. The stored label "[!]" means "use the
 * default label", and onStop pushes the final state to AppPrefs.home only when the screen finishes
 * after a change.
 */
package g.app.gl.home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.gl.drag.DragDropDatabase;
import app.gl.drag.ItemInfo;
import app.gl.icon.IconLoader;

public class IconEdit extends Activity{

    /**
     * Intent categories queried by queryThemeActivities; any activity that answers one of them is
     * listed as an icon source in the picker.
     */
    private final String[] themePackages = new String[]{"com.anddoes.launcher.THEME","com.teslacoilsw.launcher.THEME","com.gau.go.launcherex.theme","org.adw.launcher.THEMES"};
    /**
     * fromSource holds the "from" extra, and only "HOME" selects home storage. currentLabel is the
     * value written to the label column, where "[!]" means the item follows its default label;
     * dragItem.label is the text shown on screen.
     */
    private String fromSource = "", currentLabel = "";
    private TextView labelView;
    private ImageView iconView;
    private ImageButton resetIconButton, resetLabelButton;
    /**
     * The edited item; for folders, packageName is used as the folder id in the folder table and
     * in the folder icon caches.
     */
    private ItemInfo dragItem = new ItemInfo();
    /**
     * The app-list entry with the same package and class, found by findMatchingItem; loadIconPack
     * takes the unthemed icon from its iconAlt.
     */
    private ContactEntry matchedItem;
    /**
     * Rows of the picker list; loadIconSources puts the gallery row at index 0 and the theme
     * packages after it.
     */
    private List<ContactEntry> items = new ArrayList<>();
    /**
     * The open label dialog, kept in a field so a new dialog can cancel the previous one and the
     * button listeners close the current one.
     */
    private AlertDialog dialog;
    private ListView pickerList;
    private SQLiteDatabase database;
    /**
     * Set by saveItem; onStop pushes changes to the home screen only when this is true.
     */
    private boolean itemChanged = false;
    /**
     * The activity's own label from the package manager; it stays empty for folders and shortcuts,
     * because loadActivityLabel runs only for app items.
     */
    private String defaultLabel = "";

    /**
     * Returns null instead of throwing when the bytes are not a decodable image; null bytes also
     * end up as null, because the exception from bytes.length is caught.
     */
    private Drawable decodeIcon(byte[] bytes){
        try{
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            return bmp == null?null:new BitmapDrawable(getResources(),bmp);
            
        }catch(Exception e){
            return null;
        }
        
    }
    
    /**
     * Keyed by package name, so a package that answers several categories appears once, with the
     * activity found for the later category replacing the earlier one.
     */
    private HashMap<String,ResolveInfo> queryThemeActivities(PackageManager pm){
        HashMap<String,ResolveInfo> themes = new HashMap<>();
        for(String themePackage:themePackages)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(themePackage);
            List<ResolveInfo> themeActivities = pm.queryIntentActivities(intent,PackageManager.GET_META_DATA);
            for(ResolveInfo themeActivity:themeActivities)
            {
                themes.put(themeActivity.activityInfo.packageName,themeActivity);
            }
        }
        return themes;
    }
    
    /**
     * Replaces the standard title with the titleview layout on the theme's accent colour and shows
     * the up arrow, whose android.R.id.home click finishes the screen in onOptionsItemSelected.
     */
    private void setupActionBar(){
        ActionBar bar = getActionBar();
        if(bar != null)
        {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.titleview,null);
            TextView title = (TextView)view.findViewById(R.id.title);
            title.setText(getTitle());
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(false);
            bar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeAccentColor()));
            bar.setCustomView(view);
        }
    }
    
    /**
     * Removes the cached home folder icon so the next getFolderIcon call builds it again. An id
     * containing a dot is left alone, and only the first cache entry with the id is removed.
     */
    private void removeCachedHomeFolderIcon(String folderId){
        if(folderId.contains(".")){return;}
        AppPrefs.CachedFolderIcon toRemove = null;
        for(AppPrefs.CachedFolderIcon entry:AppPrefs.homeFolderIcons)
        {
            if(entry.folderId.equals(folderId))
            {
                toRemove = entry;
                break;
            }
        }
        if(toRemove != null){AppPrefs.homeFolderIcons.remove(toRemove);}
    }
    
    /**
     * A disabled reset button is dimmed to alpha 0.2 so the user can see there is nothing to
     * reset.
     */
    private void setResetIconEnabled(boolean b){
        resetIconButton.setAlpha(b ? 1f : 0.2f);
        resetIconButton.setEnabled(b);
    }
    
    /**
     * The PNG bytes become customIconBytes, which saveItem writes to the icon column; PNG is
     * lossless, so the quality argument of 100 has no effect.
     */
    private byte[] toPngBytes(Bitmap bm){
        if(bm == null){return null;}
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG,100,bos);
        return bos.toByteArray();
        
    }
    
    /**
     * Also looks up matchedItem first. If the activity no longer exists, the error is swallowed
     * and defaultLabel keeps its previous value, empty on first load.
     */
    private void loadActivityLabel(){
        findMatchingItem();
        PackageManager pm = getPackageManager();
        try
        {
            ComponentName comp = new ComponentName(dragItem.packageName,dragItem.className);
            ActivityInfo actInfo = pm.getActivityInfo(comp,0);
            defaultLabel = actInfo.loadLabel(pm).toString();
        }catch(NameNotFoundException e)
        {
            ErrorSilencer.swallow(e);
        }
    }
    
    /**
     * Drawer counterpart of removeCachedHomeFolderIcon, with the same dot rule and the same single
     * removal.
     */
    private void removeCachedDrawerFolderIcon(String folderId){
        if(folderId.contains(".")){return;}
        AppPrefs.CachedFolderIcon toRemove = null;
        for(AppPrefs.CachedFolderIcon entry:AppPrefs.drawerFolderIcons)
        {
            if(entry.folderId.equals(folderId))
            {
                toRemove = entry;
                break;
            }
        }
        if(toRemove != null){AppPrefs.drawerFolderIcons.remove(toRemove);}
    }
    
    private void setResetLabelEnabled(boolean b){
        resetLabelButton.setAlpha(b ? 1f : 0.2f);
        resetLabelButton.setEnabled(b);
    }
    
    /**
     * Matches on number equal to package and source equal to class; the loop does not break, so
     * the last matching entry wins.
     */
    private void findMatchingItem(){
        for(ContactEntry entry:AppPrefs.visibleItems)
        {
            if(entry.number.equals(dragItem.packageName) && entry.source.equals(dragItem.className))
            {
                matchedItem = entry;
            }
        }
        // A hidden app is not among the visible items.
        if(matchedItem == null){matchedItem = HomeActivity.findMatchingItem(dragItem.packageName,dragItem.className);}
    }
    
    private void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The message argument lets the same dialog serve both as the first prompt and, after an
     * invalid entry, as a reminder of the label rule.
     */
    private void changeLabel(String message){
        if(dialog != null){dialog.cancel();}
        
        final AlertDialog.Builder bld = new  AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.alert_dialog_for_name, null,false);
        bld.setView(v);
        // The dialog field is assigned before the listeners run, so their dialog.cancel() calls
        // close this dialog and not an older one.
        dialog = bld.create();
        // The default colors are packed ARGB ints.
        final int textColor = AppPrefs.prefs.getInt("DALERTTXTCLR", Color.BLACK);
        int colorAccent = AppPrefs.prefs.getInt("DALERTBTNCLR", -15623962);
        int titleColor = AppPrefs.prefs.getInt("DALERTTITLECLR", -32768);
        v.setBackgroundColor(AppPrefs.prefs.getInt("DALERTBKCLR", Color.WHITE));
        
        ((TextView)v.findViewById(R.id.name_alert_msg)).setTextColor(textColor);
        ((TextView)v.findViewById(R.id.name_alert_title)).setTextColor(titleColor);
        ((Button)v.findViewById(R.id.name_alert_cancel)).setTextColor(colorAccent);
        ((Button)v.findViewById(R.id.name_alert_ok)).setTextColor(colorAccent);
        
        ((TextView)v.findViewById(R.id.name_alert_msg)).setText(message);
        ((TextView)v.findViewById(R.id.name_alert_title)).setText(getString(R.string.label_label));
        
        final EditText editText = (EditText)v.findViewById(R.id.name_alert_hint);
        editText.setTextColor(textColor);
        // The hint uses the text colour at alpha 120 of 255, so it reads as a fainter version of
        // the entered text.
        editText.setHintTextColor(Color.argb(120,Color.red(textColor),Color.green(textColor),Color.blue(textColor)));
        editText.setHint("");
        editText.setText(dragItem.label);
        
        v.findViewById(R.id.name_alert_cancel).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                dialog.cancel();
            }
        });
        
        v.findViewById(R.id.name_alert_ok).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
                {
                    String label = editText.getText().toString().trim();
                    // Square brackets and "!" are refused because "[!]" is the reserved default
                    // marker; the dialog reopens with the rule message and is prefilled with the
                    // old dragItem.label, so the rejected text is lost.
                    if(label.contains("[") || label.contains("]") || label.contains("!"))
                    {
                        dialog.cancel();
                        changeLabel(getString(R.string.custom_label_rule));
                        return;
                    }
                    // An unchanged label closes the dialog without saving, so itemChanged stays
                    // false and onStop pushes nothing.
                    if(dragItem.label.equals(label))
                    {
                        dialog.cancel();
                        return;
                    }
                    // A new label is stored as typed and enables reset, unless an app is renamed
                    // back to its default label. For example, an app named Camera that is renamed
                    // "Camera" stores "[!]" and disables reset, so it keeps following the system
                    // label.
                    currentLabel = label;
                    setResetLabelEnabled(true);
                    if(isAppItem() && defaultLabel.equals(label))
                    {
                        currentLabel = "[!]";
                        setResetLabelEnabled(false);
                    }
                    labelView.setText(label);
                    dragItem.label = label;
                    saveItem();
                    dialog.cancel();
        }
        });
        dialog.show();  
    }
    
    /**
     * Evicts the cached home folder icon before building a fresh one, so a reset shows the
     * regenerated folder icon and not the cached custom one.
     */
    private Drawable loadFolderDefaultIcon(){
        removeCachedHomeFolderIcon(dragItem.packageName);
        return new DragDropIconCache().getFolderIcon(dragItem.packageName,this).icon;
    }
    
    private Drawable loadDrawerDefaultIcon(){
        removeCachedDrawerFolderIcon(dragItem.packageName);
        return new FolderIconCache().getFolderIcon(dragItem.packageName,this).icon;
    }
    
    /**
     * Reads the stored base icon column of the home row with this id; resetIcon uses it for
     * shortcuts. It returns null when there is no row or the blob cannot be decoded.
     */
    private Drawable loadDragDropIcon(){
        Drawable d = null;
        Cursor cursor = database.rawQuery("SELECT icon FROM drag_drop_table WHERE id="+dragItem.id,null);
        if(cursor.moveToNext())
        {
            d = decodeIcon(cursor.getBlob(0));
        }
        cursor.close();
        return d;
    }
    
    /**
     * Folders are marked by this class name and shortcuts by a leading "+"; everything else counts
     * as an app item.
     */
    private boolean isFolder(){
        return dragItem.className.equals("g.glauncher.folder");
    }
    
    private boolean isShortcut(){
        return dragItem.className.startsWith("+");
    }
    
    private boolean isAppItem(){
        return !isFolder() && !isShortcut();
    }
    
    /**
     * Icon sources are loaded first so the list has rows when its adapter is set. Both reset
     * buttons start disabled and are enabled only when stored data is found. The activity label is
     * loaded before the branches so defaultLabel is ready for the "[!]" cases.
     */
    private void loadItemData(){
        loadIconSources();
        setResetIconEnabled(false);
        setResetLabelEnabled(false);
        
        if(isAppItem()){loadActivityLabel();}
        if(isHomeSource())
         {   
            // Columns are read by position: 1 to 5 are page, column, row and spans, 8 is the
            // label, 9 the custom icon, 10 the base icon, 11 the intent URI and 12 the widget id.
            // A non-empty custom icon is preferred over the base icon.
            Cursor cursor = database.rawQuery("SELECT * FROM drag_drop_table WHERE id="+dragItem.id,null);
            if(cursor.moveToNext())
             {
                 dragItem.pageId = cursor.getInt(1);
                 dragItem.column = cursor.getInt(2);
                 dragItem.row = cursor.getInt(3);
                 dragItem.spanX = cursor.getInt(4);
                 dragItem.spanY = cursor.getInt(5);
                 dragItem.label = cursor.getString(8);
                 dragItem.customIconBytes = cursor.getBlob(9);
                 dragItem.iconBytes = cursor.getBlob(10);
                 dragItem.intentUri = cursor.getString(11);
                 dragItem.widgetId = cursor.getInt(12);
                 
                 if(dragItem.customIconBytes != null && dragItem.customIconBytes.length > 0)
                 {
                     dragItem.icon = decodeIcon(dragItem.customIconBytes);
                 }else if(dragItem.iconBytes != null && dragItem.iconBytes.length > 0)
                     {
                         dragItem.icon = decodeIcon(dragItem.iconBytes);
                     }
             }
            cursor.close();
            // Without a decodable stored icon, a folder gets a generated icon and an app gets its
            // icon-pack icon, while a shortcut keeps none. Any decoded stored icon, base or
            // custom, enables icon reset.
            if(dragItem.icon == null)
             {
                 if(isFolder())
                 {
                     dragItem.icon = new DragDropIconCache().getFolderIcon(dragItem.packageName,this).icon;
                 }else if(isAppItem())
                    {
                        loadIconPack();
                    }
                     
             }else{setResetIconEnabled(true);}

             // "[!]" marks a label that follows the default one
             currentLabel = dragItem.label;
             // A missing or "[!]" label is stored as "[!]" and, for apps, shown as defaultLabel;
             // any other stored label enables label reset for apps.
             if(dragItem.label == null || dragItem.label.equals("[!]"))
                {
                    currentLabel = "[!]";
                    if(isAppItem())
                    {
                     dragItem.label = defaultLabel;
                    }
                }else
                 {
                     if(isAppItem()){setResetLabelEnabled(true);}
                 }
                 
         }else{
                // Drawer edits are keyed by package and class, with column 2 holding the custom
                // icon and column 3 the label. Without a row the label stays null and is filled in
                // below.
                Cursor cursor = database.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",new String[]{dragItem.packageName,dragItem.className});
                if(cursor.moveToNext())
                {
                    dragItem.customIconBytes = cursor.getBlob(2);
                    if(dragItem.customIconBytes != null && dragItem.customIconBytes.length > 0)
                    {
                        dragItem.icon = decodeIcon(dragItem.customIconBytes);
                    }
                    dragItem.label = cursor.getString(3);
                }
                cursor.close();
                currentLabel = dragItem.label;
                if(dragItem.icon == null)
                {
                    if(isFolder())
                    {
                        dragItem.icon = new FolderIconCache().getFolderIcon(dragItem.packageName,this).icon;
                    }else if(isAppItem()){loadIconPack();}
                }
                else{setResetIconEnabled(true);}
                    
                // A folder without a custom label shows the name from column 1 of the folder
                // table, or "No name" when that row is missing, while currentLabel keeps the
                // stored value. Other items show defaultLabel and store "[!]".
                if(dragItem.label == null || dragItem.label.equals("[!]"))
                {
                    if(isFolder())
                    {
                        Cursor folderCursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folder WHERE id=?",new String[]{dragItem.packageName});
                        dragItem.label = folderCursor.moveToNext()?folderCursor.getString(1):"No name";
                        folderCursor.close();
                    }else 
                        {
                            currentLabel = "[!]";
                            dragItem.label = defaultLabel;
                        }
                 }else{
                         if(isAppItem())
                         {
                             setResetLabelEnabled(true); 
                         }
                     }
         }
        // The views are filled and the picker is wired only when some icon was found; otherwise
        // the screen keeps its layout defaults and the list stays empty.
        if(dragItem.icon != null)
        {
            iconView.setImageDrawable(dragItem.icon);
            labelView.setText(dragItem.label);
            pickerList.setAdapter(new ArrayAdapter<ContactEntry>(this,R.layout.diy_list_item,items){
                    TextView diyItemLabel;
                    ImageView diyItemIcon;
                    
                    @Override
                    public View getView(int p, View v, ViewGroup parent){
                        
                        // Reuses the recycled row view when there is one; the two view fields are
                        // overwritten on every call, so they only hold the row built last.
                        View view = v != null ? v : LayoutInflater.from(getContext()).inflate(R.layout.diy_list_item, null,false); 
                        diyItemLabel = (TextView)view.findViewById(R.id.diy_item_TextView);
                        diyItemIcon = (ImageView)view.findViewById(R.id.diy_item_ImageView);
                        diyItemLabel.setText(items.get(p).name);
                        diyItemIcon.setImageDrawable(items.get(p).icon);
                        return view;
                    }
                });
            pickerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override public void onItemClick(AdapterView<?> parent,View view,int pos,long id){
                        
                        try
                        {
                            // Position 0 is always the gallery entry inserted first in
                            // loadIconSources; it hands everything to WallpaperSet and closes this
                            // screen.
                            if(pos ==    0){
                                Intent intent = new Intent(IconEdit.this, WallpaperSet.class);
                                Bundle extras = new Bundle();
                                // Both the on-screen label and the stored currentLabel are passed
                                // on, along with the identity and source, so WallpaperSet can save
                                // the item in the same form.
                                extras.putInt("id", dragItem.id);
                                extras.putString("packageName",dragItem.packageName);
                                extras.putString("className",dragItem.className);
                                extras.putString("currentLabel",dragItem.label);
                                extras.putString("label", currentLabel);
                                extras.putString("from", fromSource);
                                extras.putString("which", "DIYicon");
                                intent.putExtras(extras);
                                startActivity(intent);
                                finish();
                            }
                            else{
                                // Other rows ask that theme package for an image through
                                // ACTION_PICK and fall back to ACTION_GET_CONTENT when nothing
                                // handles the pick. Any exception, for example when no activity is
                                // found, shows a toast instead.
                                ContactEntry theItem = (ContactEntry)parent.getAdapter().getItem(pos);
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                intent.setPackage(theItem.number);
                                if(intent.resolveActivity(getPackageManager()) != null)
                                {
                                    startActivityForResult(intent,10);
                                }else{
                                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        intent.setPackage(theItem.number);
                                        startActivityForResult(intent,10);
                                    }
                            }
                            
                        }catch(Exception e)
                        {
                            showToast(getString(R.string.cant_pick_icon));
                            ErrorSilencer.swallow(e);
                        }
                    }
                });
        }
    }
    
    /**
     * Marks the item as changed and writes the current state. Home items only update their
     * existing row by id. Drawer items set the customized flag, and folders and shortcuts also
     * write dragItem.label as the folder name. The drawer_edit_table row is then updated, or
     * inserted when no row matched.
     */
    private void saveItem(){
        itemChanged = true;
        if(isHomeSource())
        {
            ContentValues values = new ContentValues();
            values.put("label",currentLabel);
            values.put("current_icon",dragItem.customIconBytes);
            database.update("drag_drop_table",values,"id=?",new String[]{String.valueOf(dragItem.id)});
        }else{
            if(isAppItem())
            {
                // An app counts as customized unless it has no custom icon and its label is "[!]";
                // for example, resetting the icon of an app that has a default label clears the
                // flag.
                DragDropDatabase.setCustomized(dragItem.packageName,!(dragItem.customIconBytes == null && currentLabel.equals("[!]")));
            }else{
                DragDropDatabase.setCustomized(dragItem.packageName,dragItem.customIconBytes != null);
                AppPrefs.folderDb.execSQL("UPDATE folder SET name=? WHERE id=?",new Object[]{dragItem.label,dragItem.packageName});
            }
            ContentValues values = new ContentValues();
            values.put("pname",dragItem.packageName);
            values.put("cname",dragItem.className);
            values.put("icon",dragItem.customIconBytes);
            values.put("label",currentLabel);
            if(database.update("drawer_edit_table",values,"pname=? AND cname=?",new String[]{dragItem.packageName,dragItem.className})<1)
            {
                database.insert("drawer_edit_table",null,values);
            }
        }
    }
    
    /**
     * Builds one picker row per theme package, sorted by name ignoring case, then inserts the
     * gallery row at index 0 so it stays first whatever the sort does.
     */
    private void loadIconSources(){
        PackageManager pm = getPackageManager();
        HashMap<String,ResolveInfo> themes = queryThemeActivities(pm);
        for(String s:themes.keySet())
        {
            ResolveInfo theme = themes.get(s);
            ContactEntry entry = new ContactEntry();
            entry.number = theme.activityInfo.packageName;
            entry.source = theme.activityInfo.name;
            entry.name = (String)theme.activityInfo.loadLabel(pm);
            try{
                // The icon resource is loaded from the theme package directly; when that fails or
                // gives null, loadIcon supplies the activity's icon.
                entry.icon = pm.getDrawable(entry.number,theme.activityInfo.getIconResource(),null);
            }catch(Exception e){}
            if(entry.icon == null)
            {
                entry.icon = theme.activityInfo.loadIcon(pm);
            }
            items.add(entry);
        }
        Collections.sort(items,new Comparator(){
                @Override
                public int compare(Object a,Object b){
                    return compareByLabel((ContactEntry)a,(ContactEntry)b);
                }
                
                public int compareByLabel(ContactEntry a,ContactEntry b){
                    return a.name.compareToIgnoreCase(b.name);
                }
                
            });
        ContactEntry entry = new ContactEntry();
        entry.number = getPackageName();
        entry.source = HomeActivity.class.getCanonicalName();
        entry.name = getString(R.string.pick_from_gallery);
        entry.icon = IconLoader.getDrawableCompat(this, R.mipmap.ic_launcher);
        items.add(0,entry);
    }
    
    private boolean isHomeSource(){
        return fromSource.equals("HOME");
    }
    
    /**
     * Starts from the matched entry's unthemed icon and, when the ICONPACK preference is on and a
     * pack is loaded, lets the pack replace it on a temporary entry. The unthemed icon stays when
     * the pack gives none or no pack is loaded.
     */
    private void loadIconPack(){
        // matchedItem is set only by findMatchingItem, which runs for app items; an app that is no
        // longer listed keeps the icon it has.
        if(matchedItem == null){return;}
        dragItem.icon = matchedItem.iconAlt;
        if(AppPrefs.prefs.getBoolean("ICONPACK",false))
        {
            if(AppPrefs.iconPack == null){return;}
            ContactEntry entry = new ContactEntry();
            entry.iconAlt = dragItem.icon;
            entry.hidden = matchedItem.hidden;
            entry.number = dragItem.packageName;
            entry.source = dragItem.className;
            AppPrefs.iconPack.applyIcon(entry,false);
            if(entry.icon != null)
            {
                dragItem.icon = entry.icon;
            }
        }
    }
    
    /**
     * Takes a View so it can serve as a click handler, and opens the label dialog with the
     * standard prompt.
     */
    public void changeLabel(View view){changeLabel(getString(R.string.enter_new_label));}
    
    /**
     * Only RESULT_OK is handled, and the request code is not checked. The picked picture is shown,
     * saved as PNG in customIconBytes and makes reset available, and for folders the icon cache
     * for the current source is evicted so a stale cached icon is not reused.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   {
        if (resultCode == RESULT_OK)
        {  
            try
            {  
                Uri selectedImage = data.getData();  
                // The picture is decoded at the largest power-of-two reduction that still covers the
                // icon edge, so a full-size photo neither runs out of memory nor makes a huge blob.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the picture's size without allocating pixels.
                options.inJustDecodeBounds = true;
                InputStream in = getContentResolver().openInputStream(selectedImage);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                // The target edge is the icon size preference for the current source, 50 pixels
                // when unset.
                int edge = AppPrefs.prefs.getInt(isHomeSource() ? "HOMEIMGHEIGHT" : "IMGHEIGHT", 50);
                options.inSampleSize = 1;
                // The sample size doubles while both halved sides still reach the edge. For
                // example, a 4000x3000 picture with edge 50 passes 2, 4, 8, 16 and 32, then stops
                // because 3000/64 is 46; it is decoded at 32, about 125x93.
                while(options.outWidth / (options.inSampleSize * 2) >= edge && options.outHeight / (options.inSampleSize * 2) >= edge)
                    options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                in = getContentResolver().openInputStream(selectedImage);
                Bitmap picked = BitmapFactory.decodeStream(in, null, options);
                in.close();
                // A stream that does not decode as a picture is turned into an exception so the
                // catch shows the toast and nothing is saved.
                if(picked == null){throw new IllegalArgumentException("not a picture: " + selectedImage);}
                iconView.setImageBitmap(picked);                 
                dragItem.customIconBytes = toPngBytes(picked);
                saveItem();
                setResetIconEnabled(true);
                if(isFolder())
                 {
                     if(isHomeSource())
                     {
                         removeCachedHomeFolderIcon(dragItem.packageName);
                     }else{
                         removeCachedDrawerFolderIcon(dragItem.packageName);
                     }
                 }
            } catch (Exception e)   {ErrorSilencer.swallow(e); showToast(getString(R.string.cant_pick_icon));}  
        }  
        // The base class is called for every result, including cancelled ones and ones whose load
        // failed.
        super.onActivityResult(requestCode, resultCode, data);  
    }
    
    /**
     * The theme is set before super.onCreate so it takes effect for this activity. A missing
     * package or class, or a missing database, finishes the screen before any data is loaded.
     * Folders and shortcuts hide label reset, since they have no activity label to return to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        dragItem.packageName = intent.getStringExtra("packageName");
        dragItem.className = intent.getStringExtra("className");
        fromSource = intent.getStringExtra("from");
        dragItem.id = intent.getIntExtra("id",0);
        if(dragItem.packageName == null || dragItem.packageName.isEmpty() || dragItem.className == null || dragItem.className.isEmpty())
        {
            finish();
            return;
        }
        setContentView(R.layout.icon_edit);
        setupActionBar();
        iconView = (ImageView)findViewById(R.id.icon_edit_icon);
        labelView = (TextView)findViewById(R.id.icon_edit_label);
        resetIconButton = (ImageButton)findViewById(R.id.icon_edit_reset_icon);
        resetIconButton.setBackgroundResource(ThemeUtils.getPanelItemBackground());
        resetIconButton.setColorFilter(ThemeUtils.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
        resetLabelButton = (ImageButton)findViewById(R.id.icon_edit_reset_label);
        resetLabelButton.setBackgroundResource(ThemeUtils.getPanelItemBackground());
        resetLabelButton.setColorFilter(ThemeUtils.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
        pickerList = (ListView)findViewById(R.id.icon_edit_list);
        int res = ThemeUtils.getPanelBackground();
        findViewById(R.id.diy_host).setBackgroundResource(res);
        pickerList.setBackgroundResource(res);
        if(dragItem.className.equals("g.glauncher.folder") ||  dragItem.className.startsWith("+"))
        {
            resetLabelButton.setVisibility(View.GONE);
        }
        database = DragDropDatabase.getDatabase();
        if(database == null){finish();return;}
        loadItemData();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Pushes the edit to the home screen only when the screen is closing after a change, so moving
     * it to the background pushes nothing. Home items pass the stored bytes and label by id, and
     * drawer items pass the shown drawable and the display label.
     */
    @Override
    protected void onStop(){
        
        if(isFinishing() && itemChanged)
        {
            if(isHomeSource())
            {
                AppPrefs.home.setIconData(dragItem.id,dragItem.customIconBytes,currentLabel);
            }else
                {
                    AppPrefs.home.updateDrawerEntry(dragItem.packageName,dragItem.className,iconView.getDrawable(),dragItem.label);
                }
        }
        super.onStop();
    }
    
    /**
     * Clears the custom icon and saves before loading the default: folders get a regenerated icon
     * after cache eviction, apps their icon-pack icon, and shortcuts the stored base icon read
     * from drag_drop_table by id.
     */
    public void resetIcon(View view) {
        dragItem.customIconBytes = null;
        saveItem();
        if(isFolder())
         {
             dragItem.icon = isHomeSource() ? loadFolderDefaultIcon() : loadDrawerDefaultIcon();
         }else{
             if(!isShortcut())
             {
                 loadIconPack();
             }else{
                 dragItem.icon = loadDragDropIcon();
             }
         }
        iconView.setImageDrawable(dragItem.icon);
        setResetIconEnabled(false);
    }
    
    /**
     * Stores "[!]" so the item follows its default label and shows defaultLabel.
     */
    public void resetLabel(View view){
        currentLabel = "[!]";
        saveItem();
        dragItem.label = defaultLabel;
        labelView.setText(dragItem.label);
        setResetLabelEnabled(false);
    }
}
