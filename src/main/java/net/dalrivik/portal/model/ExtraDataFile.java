/*
 * Describes one downloadable extra-data file: its id, URL, label, size, version, state, progress
 * and storage location. storageType chooses the root: 2 opens a document tree at uri and resolves
 * Documents/dalrivik/<extension>, 3 uses the external base path, and other values use the local
 * base path. getDocumentFile then finds or creates a fileKey directory under that root. The state,
 * file name, progress, storage type and URI are mutable, while the identity fields are fixed at
 * construction.
 */
package net.dalrivik.portal.model;

import android.net.Uri;

import java.io.File;

import net.dalrivik.portal.android.PortalApplication;

import androidx.documentfile.provider.DocumentFile;

public class ExtraDataFile {
    final String id;
    String fileName;
    final int version;
    final String fileKey;
    final String fileUrl;
    final String label;
    final String rootName;
    long size;
    /**
     * Only set by the constructors and shown by toString.
     */
    int completed;

    Uri uri;
    int storageType;
    /**
     * markFailed moves it from 0 to -1, and setState sets it freely.
     */
    int state;
    long progress;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return fileUrl;
    }
    
    public Uri getUri() {
        return uri;
    }
    
    /**
     * Returns the fileKey directory under the root document, creating it when it is not found, or
     * null when there is no root document.
     */
    public DocumentFile getDocumentFile() {
        DocumentFile root = this.getRootDocument();
        if (root == null) return null;
        DocumentFile documentFile = root.findFile(fileKey);
        if (documentFile != null) return documentFile;
        return root.createDirectory(fileKey);
    }

    public String getKey() {
        return fileKey;
    }

    public String getExtension() {
        // Takes the text after the last dot, so "map.pak" gives "pak". With no dot, lastIndexOf
        // returns -1 and the whole name is returned.
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    /**
     * Type 2 opens the tree at uri and resolves Documents/dalrivik/<extension>, creating missing
     * levels. It returns null if the tree cannot be opened or Documents cannot be created.
     */
    public DocumentFile getRootDocument() {
        // Only type 2 uses the document tree, and every other type goes through getLocalFile.
        if (storageType ==2) {
            DocumentFile documentFile;
            try {
                // A tree that cannot be opened, by exception or a null result, makes the whole
                // lookup return null.
                documentFile = DocumentFile.fromTreeUri(PortalApplication.getAppContext(), uri);
                if (documentFile == null) return null;
            } catch (Exception e) {
                return null;
            }
            // Each level is looked up first and created only when missing, so repeated calls reuse
            // the same folders.
            DocumentFile doc = documentFile.findFile("Documents");
            if (doc == null) {
                doc = documentFile.createDirectory("Documents");
            }
            if (doc == null) return null;

            DocumentFile sp = doc.findFile("dalrivik");
            if (sp == null) {
                sp = doc.createDirectory("dalrivik");
            }
            if (sp == null) return null;

            DocumentFile subFolder = sp.findFile(getExtension());
            if (subFolder == null) {
                subFolder = sp.createDirectory(getExtension());
            }
            // May be null if the extension folder could not be created.
            return subFolder;
        }
        
        return getLocalFile();
    }
    
    public DocumentFile getLocalFile() {
        // Type 3 selects the external base path, and types 1 and 2 fall back to the local one. The
        // extension folder is created if absent.
        String basePath = (storageType == 3) ? ExtraDataManager.getExternalBasePath() : ExtraDataManager.getBasePath();
        File file = new File(basePath, getExtension());
        if (!file.exists()) file.mkdirs();
        return DocumentFile.fromFile(file);
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public long getProgress() {
        return progress;
    }

    public String getLabel() {
        return label;
    }

    public int getVersion() {
        return version;
    }

    public int getState() {
        return state;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setDocumentStorage(boolean isDocumentStorage) {
        // Only ever sets 1 or 2, so a file in external storage (type 3) loses that type here.
        this.storageType = isDocumentStorage ? 2 : 1;   // 1: LOCAL_STORAGE, 2: DOCUMENT_STORAGE
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Changes state only on failure and only from 0, so any other state is kept and success does
     * nothing.
     */
    public void markFailed(boolean isSuccess) {
        if (!isSuccess) {
            if (state == 0) {
                state = -1;
            }
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Starts not completed and with zero progress.
     */
    public ExtraDataFile(String id, String fileName, int version, String fileKey, String fileUrl, String label, String rootName, long size, int state, int storageType, Uri uri) {
        this.id = id;
        this.fileName = fileName;
        this.version = version;
        this.fileKey = fileKey;
        this.fileUrl = fileUrl;
        this.label = label;
        this.rootName = rootName;
        this.size = size;
        // This constructor always starts at completed 0, while the other takes completed as an
        // argument.
        completed = 0;
        
        this.state = state;
        this.storageType = storageType;  // 1: LOCAL_STORAGE, 2: DOCUMENT_STORAGE
        this.uri = uri;
        progress = 0;
    }
    
    public ExtraDataFile(String id, String fileName, int version, String fileKey, String fileUrl, String label, String rootName, long size, int completed, int state, int storageType, Uri uri) {
        this.id = id;
        this.fileName = fileName;
        this.version = version;
        this.fileKey = fileKey;
        this.fileUrl = fileUrl;
        this.label = label;
        this.rootName = rootName;
        this.size = size;
        this.completed = completed;
        
        this.state = state;
        this.storageType = storageType;  // 1: LOCAL_STORAGE, 2: DOCUMENT_STORAGE
        this.uri = uri;
        // Progress starts at 0 in both constructors, whatever was saved.
        progress = 0;
    }


    @Override
    public String toString() {
        // Omits the URL, state, storage type, URI and progress.
        final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append(": ");
        sb.append(id).append(", ");
        sb.append(fileName).append(", ");
        sb.append(version).append(", ");
        sb.append(fileKey).append(", ");
        sb.append(label).append(", ");
        sb.append(rootName).append(", ");
        sb.append(size).append(", ");
        sb.append(completed);
        return sb.toString();
    }
}
