/*
 * Wraps android.media.MediaMetadataRetriever through reflection, so the class is touched only
 * where the platform provides it. The first constructor call resolves the class, its two mode
 * constants and five methods into static fields. Each instance then creates its own retriever and
 * forwards setMode, setDataSource, captureFrame, extractAlbumArt and release to it through
 * Method.invoke.
 */
package it.medieval.dualfm.media;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper for handling the SDK-dependent class {@code android.media.MediaMetadataRetriever}.
 */
final class MetadataRetriever {
    
    private static Class retrieverClass;
    private static Field metadataOnlyField;
    private static Field captureFrameOnlyField;
    
    private static Method releaseMethod;
    private static Method setModeMethod;
    private static Method setDataSourceMethod;
    private static Method captureFrameMethod;
    private static Method extractAlbumArtMethod;
    
    /**
     * Set only after every lookup succeeds; a failure anywhere leaves it false and leaves the
     * later handles unset.
     */
    private static boolean initialized;
    
    
    private final Object retriever;
    
    public final int metadataOnlyMode;
    public final int captureFrameOnlyMode;
    
    
    public MetadataRetriever() throws IllegalAccessException, InstantiationException {
        // Both helpers lock the class; if two threads see false at once, both run the lookup,
        // which assigns the same values.
        if (!isInitialized()) initReflection();
        
        this.retriever = retrieverClass.newInstance();
        // The modes are static constants, so the instance passed to getInt is ignored.
        this.metadataOnlyMode = metadataOnlyField.getInt(this.retriever);
        this.captureFrameOnlyMode = captureFrameOnlyField.getInt(this.retriever);
    }
    
    
    private static final synchronized boolean isInitialized() {
        return initialized;
    }
    
    private static final synchronized void initReflection() {
        try {
            retrieverClass = Class.forName("android.media.MediaMetadataRetriever");
            metadataOnlyField = retrieverClass.getField("MODE_GET_METADATA_ONLY");
            captureFrameOnlyField = retrieverClass.getField("MODE_CAPTURE_FRAME_ONLY");
            
            releaseMethod = retrieverClass.getMethod("release");
            setModeMethod = retrieverClass.getMethod("setMode", new Class[] {Integer.TYPE});
            setDataSourceMethod = retrieverClass.getMethod("setDataSource", new Class[] {String.class});
            captureFrameMethod = retrieverClass.getMethod("captureFrame");
            extractAlbumArtMethod = retrieverClass.getMethod("extractAlbumArt");
            
            initialized = true;
        }
        catch (Throwable t) { /* Not available! */ }
    }
    
    
    public final void release() throws IllegalAccessException, InvocationTargetException {
        releaseMethod.invoke(this.retriever);
    }
    
    public final void setMode(int mode) throws IllegalAccessException, InvocationTargetException {
        // The int is boxed to an Integer for invoke and unboxed for the int parameter.
        setModeMethod.invoke(this.retriever, mode);
    }
    
    public final void setDataSource(String path) throws IllegalAccessException, InvocationTargetException {
        setDataSourceMethod.invoke(this.retriever, path);
    }
    
    public final Bitmap captureFrame() throws IllegalAccessException, InvocationTargetException {
        // Errors thrown by the platform method arrive wrapped in InvocationTargetException.
        return (Bitmap) captureFrameMethod.invoke(this.retriever);
    }
    
    public final byte[] extractAlbumArt() throws IllegalAccessException, InvocationTargetException {
        return (byte[]) extractAlbumArtMethod.invoke(this.retriever);
    }
}
