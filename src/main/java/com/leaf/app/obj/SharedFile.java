/*
 * Models a shared file or folder entry parsed from JSON. A nested "files" array is parsed
 * recursively into children, and each child links back to its parent through parentSharedFile, so
 * a whole tree can be walked either way. fromJsonArray parses a top-level list and drops entries
 * that fail.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedFile {
    public int idFile;
    public int parentIdFile;
    public boolean isFolder;
    public String displayName;
    public int idGroup;
    public String url;
    public String type;
    public double sizeKb;
    public String lastUpdate;
    public String extension;
    /**
     * Filled only from a nested "files" array; it stays empty for plain files and for folders sent
     * without children.
     */
    public ArrayList<SharedFile> files = new ArrayList<>();
    public boolean canSaveShare = false;
    public boolean usePdfViewer = false;
    /**
     * Set while parsing the parent; null for top-level entries.
     */
    public SharedFile parentSharedFile;

    /**
     * id_file, parent_id_file, is_folder, display_name, id_group, url, size and last_update are
     * required, and any failure among them makes the whole entry null. extension and type fall
     * back to empty strings.
     */
    public static SharedFile fromJsonObject(JSONObject o) {
        try {
            SharedFile obj = new SharedFile();
            obj.idFile = o.getInt("id_file");
            obj.parentIdFile = o.getInt("parent_id_file");
            obj.isFolder = o.getBoolean("is_folder");
            obj.displayName = o.getString("display_name");
            obj.idGroup = o.getInt("id_group");
            obj.url = o.getString("url");
            obj.sizeKb = o.getDouble("size");
            obj.lastUpdate = o.getString("last_update");
            obj.extension = o.optString("extension");
            obj.type = o.optString("type");
            obj.canSaveShare = o.optBoolean("can_save_share", false);
            obj.usePdfViewer = o.optBoolean("use_pdf_viewer", false);
            JSONArray filesJsonArr = o.optJSONArray("files");
            // A child that parses to null is skipped while its siblings are kept, but a non-object
            // element throws and turns the whole parent into null. Recursion depth follows the
            // nesting depth.
            if (filesJsonArr != null && filesJsonArr.length() > 0){
                for (int i = 0; i < filesJsonArr.length(); i++){
                    SharedFile childObj = fromJsonObject(filesJsonArr.getJSONObject(i));
                    if (childObj != null) {
                        childObj.parentSharedFile = obj;
                        obj.files.add(childObj);
                    }
                }
            }

            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static ArrayList<SharedFile> fromJsonArray(JSONArray array) {
        ArrayList<SharedFile> list = new ArrayList<>();
        // A null or empty array gives an empty list, never null.
        if (array == null || array.length() <= 0) return list;

        for (int i = 0; i < array.length(); i++) {
            // The per-element try lets one bad element be skipped while the rest of the list is
            // still parsed.
            try {
                JSONObject o = array.getJSONObject(i);
                SharedFile file = fromJsonObject(o);
                if (file != null) list.add(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }
}
