/*
 * Shows the properties of one file system item, taken from a ChecksumTask, in a dialog that the
 * task keeps updating. The constructor looks up every view, fills in the values it can read at
 * once (names, paths, type, MIME, date, size, capabilities, archive entry data) and shows the busy
 * rows for values the task computes later. update(Progress) then fills in the folder size and item
 * counts, or the CRC32/MD5/auth results, and colours them against the checksum stored from the
 * archive entry. The final fields file, detailed, container, expectedChecksum, checksumMode and
 * checksumMatch are set once in the constructor and read by update. onClick opens a second dialog
 * for any value view, offering to copy its text to the clipboard.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;
import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.archive.tar.TarEntryInfo;
import it.medieval.library.fs.FsItem;
import it.medieval.library.archive.ArchiveEntry;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.zip.archive.ZipEntryInfo;
import it.medieval.library.fs.search.SearchItem;
import it.medieval.library.task.ChecksumTask;
import it.medieval.library.task.Progress;
import it.medieval.library.task.Task;

import java.text.DateFormat;
import java.util.Date;

/**
 * Custom dialog that displays properties of a file system object.
 */
public final class FileInfoDialog extends NotifyingDialog implements View.OnClickListener {
    // Dialog views
    private final TextView realNameView,
                           nameView,
                           realPathView,
                           pathView,
                           archiveView,
                           mimeView,
                           typeView,
                           dateView,
                           sizeView,
                           checkView,
                           archiveSizeView,
                           ratioView,
                           commentView,
                           hiddenView,
                           readableView,
                           writableView,
                           deletableView,
                           containsView;
    
    /**
     * Busy indicators for values the task computes later: sizeBar runs during a folder scan and
     * md5Bar counts file progress in 256-byte blocks; update hides all of them once a status
     * arrives.
     */
    private final ProgressBar sizeBar,
                              md5Bar,
                              crcBar,
                              authBar;
    
    /**
     * Result views for the computed hashes; update fills them once the task reports a non-null
     * status.
     */
    private final TextView md5View,
                           crcView,
                           authView;
    
    // Other attributes
    private final boolean  detailed,
                           container;
    
    /**
     * Null when the task is not a ChecksumTask, in which case the constructor fills nothing beyond
     * the title and icon.
     */
    private final FsItem   file;
    
    /**
     * Hex CRC read from the archive entry info, or null when the item is not an archive entry or
     * has no entry info; update compares it with the computed CRC, ignoring case.
     */
    private final String   expectedChecksum;
    /**
     * AES strength of a zip entry, otherwise 0. Non-zero shows the auth row, 1 or 2 enables auth
     * colouring, and 2 turns off CRC colouring.
     */
    private final int      checksumMode;
    /**
     * True only for archive entries whose info is not tar info; it gates both the stored CRC
     * display and the CRC colouring in update.
     */
    private final boolean  checksumMatch;
    
    /** Dialog constructor */
    public FileInfoDialog(final Context context, final DialogInterface.OnClickListener listener, final Task task) {
        super(context, listener);
        // Any other task type leaves this null, so file is null and detailed and container are
        // both false.
        final ChecksumTask checksumTask = (task instanceof ChecksumTask ? (ChecksumTask) task : null);
        
        file = (checksumTask == null ? null : checksumTask.entry);
        // detailed (a file) turns on the MIME, MD5, CRC32 and auth rows; container (a folder)
        // turns on the size scan and the contains row. These two flags pick the branch update
        // takes.
        detailed = (checksumTask == null ? false : checksumTask.isFile);
        container = (checksumTask == null ? false : checksumTask.isDir);
        
        // inflateView and builder come from NotifyingDialog; the title and icon are set on the
        // builder before it is shown.
        final View view = inflateView(R.layout.file_info);
        
        builder.setTitle(R.string.context_both_info);
        builder.setIcon(FileIcons.iconFor(file));
        
        realNameView = (TextView)    view.findViewById(R.file_info_id.rname);
        nameView = (TextView)        view.findViewById(R.file_info_id.name);
        realPathView = (TextView)    view.findViewById(R.file_info_id.rpath);
        pathView = (TextView)        view.findViewById(R.file_info_id.path);
        archiveView = (TextView)     view.findViewById(R.file_info_id.archive);
        typeView = (TextView)        view.findViewById(R.file_info_id.type);
        mimeView = (TextView)        view.findViewById(R.file_info_id.mime);
        dateView = (TextView)        view.findViewById(R.file_info_id.date);
        sizeBar = (ProgressBar)      view.findViewById(R.file_info_id.size_w8);
        sizeView = (TextView)        view.findViewById(R.file_info_id.size);
        checkView = (TextView)       view.findViewById(R.file_info_id.acheck);
        archiveSizeView = (TextView) view.findViewById(R.file_info_id.asize);
        ratioView = (TextView)       view.findViewById(R.file_info_id.aratio);
        commentView = (TextView)     view.findViewById(R.file_info_id.acomm);
        hiddenView = (TextView)      view.findViewById(R.file_info_id.hidden);
        readableView = (TextView)    view.findViewById(R.file_info_id.readable);
        writableView = (TextView)    view.findViewById(R.file_info_id.writable);
        deletableView = (TextView)   view.findViewById(R.file_info_id.deletable);
        containsView = (TextView)    view.findViewById(R.file_info_id.contains);
        md5Bar = (ProgressBar)       view.findViewById(R.file_info_id.md5_w8);
        md5View = (TextView)         view.findViewById(R.file_info_id.md5);
        authBar = (ProgressBar)      view.findViewById(R.file_info_id.auth_w8);
        authView = (TextView)        view.findViewById(R.file_info_id.auth);
        crcBar = (ProgressBar)       view.findViewById(R.file_info_id.crc32_w8);
        crcView = (TextView)         view.findViewById(R.file_info_id.crc32);
        
        // Every value view gets this listener, so tapping any row opens the copy-to-clipboard
        // dialog handled by onClick.
        realNameView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        realPathView.setOnClickListener(this);
        pathView.setOnClickListener(this);
        archiveView.setOnClickListener(this);
        typeView.setOnClickListener(this);
        mimeView.setOnClickListener(this);
        dateView.setOnClickListener(this);
        sizeView.setOnClickListener(this);
        checkView.setOnClickListener(this);
        archiveSizeView.setOnClickListener(this);
        ratioView.setOnClickListener(this);
        commentView.setOnClickListener(this);
        hiddenView.setOnClickListener(this);
        readableView.setOnClickListener(this);
        writableView.setOnClickListener(this);
        deletableView.setOnClickListener(this);
        containsView.setOnClickListener(this);
        md5View.setOnClickListener(this);
        authView.setOnClickListener(this);
        crcView.setOnClickListener(this);
        
        // Working values for the three final checksum fields. They are gathered here and assigned
        // at the end of the constructor so that each final field is assigned exactly once,
        // including when file is null.
        boolean checkMatch = false;
        String checkValue = null;
        int checkMode = 0;
        
        if (file != null) {
            // A search result can differ from the item it stands for; asItem gives the underlying
            // item, and its path and name rows appear only when they differ from those of the
            // search result.
            if (file instanceof SearchItem) {
                final FsItem realItem = file.asItem();
                if (!realItem.getPath().equals(file.getPath())) {
                    // Show the real path when it differs
                    realPathView.setText(realItem.getPath().toString());
                    view.findViewById(R.file_info_id.rpath_row).setVisibility(View.VISIBLE);
                }
                if (!realItem.getName().equals(file.getName())) {
                    // Show the real name when it differs
                    realNameView.setText(realItem.getName());
                    view.findViewById(R.file_info_id.rname_row).setVisibility(View.VISIBLE);
                }
            }
            // asItem is checked rather than file itself, so a search result that points into an
            // archive still gets the archive rows.
            if (file.asItem() instanceof ArchiveEntry) {
                final ArchiveEntry entry = ((ArchiveEntry) file.asItem());
                view.findViewById(R.file_info_id.archive_row).setVisibility(View.VISIBLE);
                archiveView.setText(((ArchiveReader) entry.getFileSystem()).getArchiveName());
                
                final EntryInfo info = entry.getEntryInfo();
                
                if (info != null) {
                    // Only zip entry info carries an AES strength; every other entry type leaves
                    // the mode at 0.
                    checkMode = (info instanceof ZipEntryInfo ? ((ZipEntryInfo) info).aesStrength : 0);
                    // Tar entry info is excluded, so the stored-CRC row of a tar entry shows
                    // "undefined" and its computed CRC is never coloured.
                    checkMatch = (!(info instanceof TarEntryInfo));
                    checkValue = Progress.formatHex(info.crc);
                    
                    if (checkMatch && checkValue != null) {
                        checkView.setText(checkValue);
                    }
                    else {
                        checkView.setText(R.string.common_undefined);
                    }
                    
                    // The archive-size row shows the compressed size through formatSize.
                    archiveSizeView.setText(formatSize((long) info.compressedSize));
                    
                    // Percentage saved, from info.compressedSize against info.uncompressedSize: 250
                    // against 1000 gives 75.000. It stays 0 when uncompressedSize is 0 (no division)
                    // or compressedSize is not smaller.
                    double ratio = 0;
                    if (info.uncompressedSize != 0 && info.compressedSize < info.uncompressedSize) {
                        ratio = 100.0 - (((double) info.compressedSize / (double) info.uncompressedSize) * 100.0);
                    }
                    // Three decimals followed by a percent sign; the 250-of-1000 case shows
                    // "75.000%".
                    ratioView.setText(String.format("%1.3f%%", ratio));
                    
                    if (info.comment != null) {
                        commentView.setText(info.comment);
                    }
                    else {
                        commentView.setText(R.string.common_undefined);
                    }
                    
                    view.findViewById(R.file_info_id.acheck_row).setVisibility(View.VISIBLE);
                    view.findViewById(R.file_info_id.asize_row).setVisibility(View.VISIBLE);
                    view.findViewById(R.file_info_id.aratio_row).setVisibility(View.VISIBLE);
                    view.findViewById(R.file_info_id.acomm_row).setVisibility(View.VISIBLE);
                }
            }
            // Only files get a MIME row; for folders and other items it is removed from the layout
            // entirely.
            if (!detailed) {
                // Hide the mime type row
                view.findViewById(R.file_info_id.mime_row).setVisibility(View.GONE);
            }
            
            // sizeText stays "unknown" if the size is negative or getSize throws; size then keeps 0 or
            // the negative value.
            String sizeText = AppResources.getString(R.string.common_unknown);
            long size = 0L;
            try {
                // A folder's size is not read here; update fills it in from progress.done as the
                // scan goes on, so the row starts with the busy bar shown.
                if (container) {
                    // Wait to calculate the folder size
                    sizeBar.setVisibility(View.VISIBLE);
                    view.findViewById(R.file_info_id.contains_row).setVisibility(View.VISIBLE);
                    size = 0L;
                }
                else {
                    // A negative result leaves sizeText at "unknown" but is kept in size, which
                    // then makes the MD5 bar indeterminate.
                    size = file.getSize();
                    
                    if (size >= 0) {
                        sizeText = formatSize(size);
                    }
                }
            }
            catch (final Throwable ex) {
                // Size is unknown
            }
            if (detailed) {
                try {
                    // Progress is counted in blocks of 256 bytes
                    if (size >= 0) {
                        // For example, 1,048,576 bytes gives a maximum of 4096 blocks. If getSize
                        // threw, size is still 0 and the maximum is 0.
                        md5Bar.setMax((int) (size >>> 8));
                    }
                    else {
                        // A negative size has no known block count, so the bar cannot show a
                        // fraction.
                        md5Bar.setIndeterminate(true);
                    }
                    // Wait to calculate the file CRC32/MD5
                    view.findViewById(R.file_info_id.md5_row).setVisibility(View.VISIBLE);
                    view.findViewById(R.file_info_id.crc32_row).setVisibility(View.VISIBLE);
                    
                    // The auth row is shown only for zip entries with an AES strength.
                    if (checkMode != 0) {
                        view.findViewById(R.file_info_id.auth_row).setVisibility(View.VISIBLE);
                    }
                }
                catch (final Throwable ex) {
                    // Not necessary
                }
            }
            // Standard properties
            nameView.setText(file.getName());
            pathView.setText(file.getPath().toString());
            
            if (file.isFile()) {
                // A file's type reads as the file label followed, in parentheses, by the label of
                // the parent type that FileIcons gives for the underlying item.
                typeView.setText(new StringBuilder(
                        AppResources.getString(R.string.file_info_type_file))
                            .append(" (").append(TypeDialog.getTypeLabel(FileIcons.typeOf(file.asItem()).parent())).append(")")
                                .toString());
            }
            else if (file.isFolder()) {
                typeView.setText(AppResources.getString(R.string.file_info_type_path));
            }
            else {
                typeView.setText(AppResources.getString(R.string.common_unknown));
            }
            // The MIME text is set only when its row was left visible above.
            if (detailed) {
                mimeView.setText(getMimeType(file));
            }
            dateView.setText(formatDate(file));
            
            sizeView.setText(sizeText);
            // Placeholder until update writes the counts.
            if (container) {
                containsView.setText(R.string.common_unknown);
            }
            // Placeholders until the task reports its final status in update.
            if (detailed) {
                md5View.setText(R.string.common_unknown);
                crcView.setText(R.string.common_unknown);
                if (checkMode != 0) {
                    authView.setText(R.string.common_unknown);
                }
            }
            // Capabilities
            hiddenView.setText(file.isHidden() ? R.string.common_yes : R.string.common_no);
            // Each capability is read directly from the item and shown as yes or no.
            readableView.setText(file.canRead() ? R.string.common_yes : R.string.common_no);
            writableView.setText(file.canWrite() ? R.string.common_yes : R.string.common_no);
            deletableView.setText(file.canDelete() ? R.string.common_yes : R.string.common_no);
        }
        expectedChecksum = checkValue;
        checksumMode = checkMode;
        checksumMatch = checkMatch;
    }
    
    
    /** Formats a size giving full detail for big values */
    private static final String formatSize(final long length) {
        // Values under 1024 show only FormatSizes' plain count; larger values show the
        // human-readable size with the exact count in parentheses.
        return (length >= 1024 ? 
                new StringBuilder(FileSizes.formatSize(length)).append(" (").append(FileSizes.formatCount(length)).append(")").toString() : 
                FileSizes.formatCount(length));
    }
    
    
    /** Gets the MIME type for the given file system element */
    private static final String getMimeType(final FsItem element) {
        String result = null;
        String e;
        
        // Only files are looked up. The extension is lowercased when present, and any item with no
        // match (folder, no extension, unknown extension) falls through to "unknown".
        if (element.isFile()) {
            // Try to get the MIME type
            e = element.getFileName().getExtension(true);
            e = ((e == null) ? e : e.toLowerCase());
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        }
        if (result == null) {
            result = AppResources.getString(R.string.common_unknown);
        }
        return result;
    }
    
    
    /** Formats a string representing the formatted date value of a file system object */
    private static final String formatDate(final FsItem file) {
        long time = 0L;
        String result;
        
        try {
            time = file.getLastModified();
        }
        catch (final Throwable ex) {
            // Time is unknown
        }
        // A zero or negative timestamp, or one that failed to load (time stays 0), shows
        // "unknown"; a positive one is formatted as a medium date and time in the default locale.
        if (time > 0) {
            final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            
            result = dateFormat.format(new Date(time));
        }
        else {
            result = AppResources.getString(R.string.common_unknown);
        }
        return result;
    }
    
    
    /** Updates the dialog with the progress of the background task */
    @Override
    public final void update(final Progress progress) {
        // Progress that arrives after the dialog is dismissed is dropped, so closed views are
        // never touched.
        if (!isDismissed()) {
            if (container) {
                // Update the progress
                final long counts = progress.total;
                // Bytes counted so far; the size view shows this running total as the scan goes
                // on.
                final long size = progress.done;
                
                sizeView.setText(formatSize(size));
                containsView.setText(String.format(AppResources.getString(R.string.file_info_contains_mask),
                        Integer.valueOf((int) ((counts >>> 32) & 0xFFFFFFFF)), Integer.valueOf((int) (counts & 0xFFFFFFFF))));
                
                // A non-null status marks the end of the folder scan.
                if (progress.status != null) {
                    // Hide the busy widget
                    sizeBar.setVisibility(View.GONE);
                }
            }
            else if (detailed) {
                // A null status means the task is still running and only the MD5 bar moves; a
                // non-null status carries the final results.
                if (progress.status != null) {
                    final String crcText;
                    final String md5Text;
                    
                    // The task reports "none" when it has no hash to compute, so both hash rows
                    // show "undefined" instead of empty text.
                    if (progress.status.equals("none")) {
                        // Nothing to calculate
                        md5View.setText(R.string.common_undefined);
                        crcView.setText(R.string.common_undefined);
                        
                        if (checksumMode != 0) {
                            authView.setText(R.string.common_unknown);
                        }
                    }
                    else {
                        // Values calculation finished
                        crcText = progress.detail.toString();
                        md5Text = progress.currentName.toString();
                        
                        final String[] crcLines, md5Lines;
                        final String crc, md5, hmacCheck, hmac;
                        int color;
                        
                        // detail holds the CRC and then the expected auth code; currentName holds
                        // the MD5 and then the computed auth code. Missing lines become empty strings,
                        // and auth lines are read only with a non-zero mode.
                        crcLines = crcText.split("\n");
                        md5Lines = md5Text.split("\n");
                        crc = ((crcLines.length > 0) ? crcLines[0] : "");
                        md5 = ((md5Lines.length > 0) ? md5Lines[0] : "");
                        hmacCheck = (((crcLines.length > 1) && (checksumMode != 0)) ? crcLines[1] : "");
                        hmac = (((md5Lines.length > 1) && (checksumMode != 0)) ? md5Lines[1] : "");
                        
                        md5View.setText(md5);
                        crcView.setText(crc);
                        
                        if (checksumMode != 0) {
                            authView.setText(hmac);
                        }
                        
                        // The CRC turns green on a match and red otherwise. This
                        // needs a visible check row, a matchable entry, an expected value and a
                        // mode other than 2.
                        if (checkView.isShown() && checksumMatch &&
                            (expectedChecksum != null) && (checksumMode != 2)) {
                            // For example, an expected "1A2B3C4D" and a computed "1a2b3c4d"
                            // compare equal and turn green.
                            color = expectedChecksum.equalsIgnoreCase(crc) ? Color.GREEN : Color.RED;
                            
                            crcView.setTypeface(crcView.getTypeface(), Typeface.BOLD);
                            crcView.setTextColor(color);
                        }
                        // The auth code computed by the task (the second line of currentName) is
                        // checked against the expected one (the second line of detail).
                        if (checkView.isShown() && ((checksumMode == 1) || (checksumMode == 2))) {
                            color = (hmacCheck.equalsIgnoreCase(hmac) ? Color.GREEN : Color.RED);
                            
                            authView.setTypeface(authView.getTypeface(), Typeface.BOLD);
                            authView.setTextColor(color);
                        }
                    }
                    // On any final status the busy bars make way for the result views.
                    md5Bar.setVisibility(View.GONE);
                    crcBar.setVisibility(View.GONE);
                    
                    md5View.setVisibility(View.VISIBLE);
                    crcView.setVisibility(View.VISIBLE);
                    
                    if (checksumMode != 0) {
                        authBar.setVisibility(View.GONE);
                        authView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Update the progress
                    md5Bar.setProgress((int) progress.done);
                }
            }
        }
    }
    
    
    /** Implements View.OnClickListener */
    @Override
    public final void onClick(final View view) {
        // Only TextViews are handled. The follow-up dialog takes its title from the view's tag and
        // its message from the text, and its positive button copies that text via
        // CopyTextListener.
        if (view instanceof TextView) {
            try {
                final TextView textView = (TextView) view;
                final AlertDialog.Builder builder = new AlertDialog.Builder(textView.getContext());
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.setPositiveButton(R.string.common_clipboard, new CopyTextListener(textView));
                // The tag is cast to String; if the cast fails, the catch below stops the dialog
                // from showing.
                builder.setTitle((String) view.getTag());
                builder.setMessage(textView.getText());
                builder.setIcon(R.drawable.mbox_info);
                builder.show();
            }
            catch (final Throwable ex) {
                // Not necessary
            }
        }
    }
}
