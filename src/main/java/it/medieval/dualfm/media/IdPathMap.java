/*
 * Multimap from media ids to the file paths recorded for them. Paths are appended in order,
 * duplicates included, and an id disappears once its last path is removed.
 */
package it.medieval.dualfm.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Necessary for multiple paths per image-id.
 */
final class IdPathMap {
    
    private final HashMap<Long, ArrayList<String>> idToPaths;
    
    
    public IdPathMap() {
        this.idToPaths = new HashMap<Long, ArrayList<String>>();
    }
    

    public final ArrayList<String> getPaths(long mediaId) {
        ArrayList<String> list = this.idToPaths.get(mediaId);
        // Returns a copy, so a caller can walk it while calling removePath on the same id; returns
        // null when the id is unknown.
        if (list != null) list = new ArrayList<String>(list);
        return list;
    }
    
    public final void addPath(long mediaId, String mediaPath) {
        ArrayList<String> list;
        
        list = this.idToPaths.get(mediaId);
        if (list == null) {
            list = new ArrayList<String>();
            this.idToPaths.put(mediaId, list);
        }
        list.add(mediaPath);
    }
    
    public final boolean isEmpty() {
        return this.idToPaths.isEmpty();
    }
    
    public final Set<Long> keys() {
        // Live key view of the map, not a copy.
        return this.idToPaths.keySet();
    }
    
    public final void removePath(long mediaId, String mediaPath) {
        ArrayList<String> paths;
        int pathIndex;
        
        paths = this.idToPaths.get(mediaId);
        if (paths != null) {
            /* Remove the path, and the id once it has no paths left */
            pathIndex = paths.indexOf(mediaPath);
            // indexOf finds the first equal entry, so each call removes only one of several
            // duplicate paths.
            if (pathIndex >= 0) paths.remove(pathIndex);
            if (paths.isEmpty()) this.idToPaths.remove(mediaId);
        }
    }
}
