package it.medieval.dualfm.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Necessary for multiple paths per image-id.
 */
final class IdPathMap {
    
    /**
     * One media id can hold several paths. Duplicate paths are kept.
     */
    private final HashMap<Long, ArrayList<String>> idToPaths;
    
    
    public IdPathMap() {
        this.idToPaths = new HashMap<Long, ArrayList<String>>();
    }
    

    /**
     * Returns a copy, or null for an unknown id.
     */
    public final ArrayList<String> getPaths(long thumbnailId) {
        ArrayList<String> list = this.idToPaths.get(thumbnailId);
        if (list != null) list = new ArrayList<String>(list);
        return list;
    }
    
    public final void addPath(long thumbnailId, String thumbnailPath) {
        ArrayList<String> list;
        
        list = this.idToPaths.get(thumbnailId);
        if (list == null) {
            list = new ArrayList<String>();
            this.idToPaths.put(thumbnailId, list);
        }
        list.add(thumbnailPath);
    }
    
    public final boolean isEmpty() {
        return this.idToPaths.isEmpty();
    }
    
    public final Set<Long> keys() {
        return this.idToPaths.keySet();
    }
    
    /**
     * Removes only the first matching path.
     */
    public final void removePath(long thumbnailId, String thumbnailPath) {
        ArrayList<String> paths;
        int pathIndex;
        
        paths = this.idToPaths.get(thumbnailId);
        if (paths != null) {
            /* Remove the path, and the id once it has no paths left */
            pathIndex = paths.indexOf(thumbnailPath);
            if (pathIndex >= 0) paths.remove(pathIndex);
            // Dropping empty ids keeps isEmpty and keys limited to ids that still have paths.
            if (paths.isEmpty()) this.idToPaths.remove(thumbnailId);
        }
    }
}
