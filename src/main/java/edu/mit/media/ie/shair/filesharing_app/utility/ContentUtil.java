/*
 * Wraps the middleware ContentController for the app. It stores local files as content, reads and
 * writes named properties on a ContentHeader, and copies received content into the public photo or
 * video folder. Creation metadata, receipt timestamps and comments are all kept as content
 * properties under the private PROPERTY_ keys, and receipt times and comments are read back as
 * sets. getRanking orders peers by first receipt, and getComments uses that order to fold each
 * peer's comments into one entry. The local peer, the creator name and the controllers all come
 * from the ShAirManager singleton.
 */
package edu.mit.media.ie.shair.filesharing_app.utility;

import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.filesharing_app.object.Comment;
import edu.mit.media.ie.shair.filesharing_app.object.Thumbnail;
import edu.mit.media.ie.shair.filesharing_app.object.Timestamp;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.ContentController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ContentUtil {

    /**
     * These are the values stored under the content_type property; "none" is what getContentType
     * reports when that property is absent.
     */
    public static final String PROPERTY_CONTENT_TYPE_NONE = "none";
    public static final String PROPERTY_CONTENT_TYPE_PHOTO = "photo";
    public static final String PROPERTY_CONTENT_TYPE_VIDEO = "video";

    private static final String TAG = "ContentUtil";

    private static final int BUF_SIZE_CONTENT_COPY = 64 * 1024; // 64KB

    private static final String PROPERTY_CREATION_TIME = "creation_time";
    private static final String PROPERTY_CREATOR_NAME = "creator_name";
    private static final String PROPERTY_CREATOR_COMMENT = "creator_comment";
    private static final String PROPERTY_FILE_NAME = "file_name";
    private static final String PROPERTY_RECEIPT_TIME = "receipt_time";
    private static final String PROPERTY_COMMENTS = "comments";
    private static final String PROPERTY_CONTENT_TYPE = "content_type";
    private static final String PROPERTY_THUMBNAIL = "thumbnail";

    public static String getLocalId() {
        ShAirManager m = ShAirManager.getInstance();
        Peer localPeer = m.getMiddlewareController().getLocalPeer();
        return localPeer.getPeerId();
    }

    /**
     * Compares the local Peer with the creator recorded in the ContentId, which putFile sets to
     * the local peer for content created on this device.
     */
    public static boolean isCreatedBySelf(ContentHeader contentHeader) {
        Log.d(TAG, "isCreatedBySelf()");
        ShAirManager m = ShAirManager.getInstance();
        Peer localPeer = m.getMiddlewareController().getLocalPeer();
        return localPeer.equals(contentHeader.getContentId().getCreator());
    }

    public static ContentHeader getContentHeader(ContentId contentId) throws IOException {
        Log.d(TAG, "getContentHeader()");
        ShAirManager shairManager = ShAirManager.getInstance();
        ContentController cc = shairManager.getContentController();
        return cc.getContentHeader(contentId);
    }

    /**
     * The ContentId uses a random UUID and the local peer as creator.
     */
    public static ContentHeader putFile(File file) throws FileNotFoundException, IOException {
        Log.d(TAG, "putFile()");
        ShAirManager shairManager = ShAirManager.getInstance();
        Peer localPeer = shairManager.getMiddlewareController().getLocalPeer();
        ContentId contentId =
            new ContentId(UUID.randomUUID().toString(), localPeer);
        ContentController cc = shairManager.getContentController();
        // The stream is opened before the try, so a missing file throws FileNotFoundException with
        // nothing to close. Once the stream is open, the finally closes it whether or not the
        // controller accepts the content.
        FileInputStream fis = new FileInputStream(file);
        Log.d(TAG, "putStreamContent()");
        try {
            return cc.putStreamContent(contentId, fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Returns null when the content type is neither photo nor video, so such content is never
     * copied out. If a file with the stored name already exists in the folder for its type, that
     * file is returned without reading the content again.
     */
    public static File getFile(Context context, ContentId contentId)
            throws DataNotReadyException, IOException {
        Log.d(TAG, "getFile()");
        ShAirManager shairManager = ShAirManager.getInstance();
        ContentController cc = shairManager.getContentController();
        ContentHeader contentHeader = cc.getContentHeader(contentId);
        String contentType = getContentType(contentHeader);
        File dir = null;
        if (contentType.equals(PROPERTY_CONTENT_TYPE_PHOTO)) {
            dir = CameraUtil.getDir(CameraUtil.CONTENT_TYPE_PHOTO);
        } else if (contentType.equals(PROPERTY_CONTENT_TYPE_VIDEO)) {
            dir = CameraUtil.getDir(CameraUtil.CONTENT_TYPE_VIDEO);
        } else {
            return null;
        }
        // getContentFile throws IOException when the stored file name would resolve to a path
        // outside the folder.
        File file = getContentFile(dir, contentHeader);
        if (file.exists()) {
            return file;
        } else {
            // The content is opened first, so content that is not ready leaves no file behind.
            InputStream cis = cc.getStreamContent(contentId);
            FileOutputStream fos = null;
            boolean copied = false;
            byte[] b = new byte[BUF_SIZE_CONTENT_COPY];
            // Copies in 64KB blocks, then asks the media scanner to index the result. A failed
            // copy deletes the partly written file, which would otherwise count as present.
            try {
                // mkdirs handles a public folder that does not exist yet. If the folder or file
                // cannot be created, the failure shows up as an IOException from the next two
                // calls.
                file.getParentFile().mkdirs();
                file.createNewFile();
                fos = new FileOutputStream(file);
                while (true) {
                    int n = cis.read(b);
                    if (n == -1) {
                        break;
                    }
                    fos.write(b, 0, n);
                }
                copied = true;
            } finally {
                cis.close();
                if (fos != null) {
                    fos.close();
                }
                if (!copied) {
                    file.delete();
                }
            }
            // Reached only after a complete copy, because any exception leaves the method through
            // the finally above.
            CameraUtil.addToGallery(context, file);
            return file;
        }
    }

    /**
     * Treats content as read when its file exists in the folder for its type. Untyped content, and
     * a stored name that escapes the folder, both give false.
     */
    public static boolean isContentRead(ContentHeader contentHeader) {
        Log.d(TAG, "isContentRead()");
        String contentType = getContentType(contentHeader);
        File dir = null;
        if (contentType.equals(PROPERTY_CONTENT_TYPE_PHOTO)) {
            dir = CameraUtil.getDir(CameraUtil.CONTENT_TYPE_PHOTO);
        } else if (contentType.equals(PROPERTY_CONTENT_TYPE_VIDEO)) {
            dir = CameraUtil.getDir(CameraUtil.CONTENT_TYPE_VIDEO);
        } else {
            return false;
        }
        try {
            File file = getContentFile(dir, contentHeader);
            return file.exists();
        } catch (IOException e) {
            Log.e(TAG, "isContentRead(): " + e.toString());
            return false;
        }
    }

    /**
     * The creator's own receipt Timestamp and a Comment holding the creator comment are added with
     * the same time as the creation time. This lets the creator take part in ranking and in merged
     * comments the same way as any receiver. shareContent is called only after all six properties
     * have been added.
     */
    public static void markCreationAndShare(ContentHeader contentHeader,
            String comment, String fileName) throws IOException {
        Log.d(TAG, "markCreationAndShare()");
        ShAirManager m = ShAirManager.getInstance();
        Peer localPeer = m.getMiddlewareController().getLocalPeer();
        String localId = localPeer.getPeerId();
        String creatorName = m.getCreatorName();
        long time = TimeUtil.getNowLong();
        ContentController cc = m.getContentController();
        ContentId contentId = contentHeader.getContentId();

        cc.addContentProperty(contentId,
                PROPERTY_CREATION_TIME, time);
        cc.addContentProperty(contentId,
                PROPERTY_CREATOR_NAME, creatorName);
        cc.addContentProperty(contentId,
                PROPERTY_CREATOR_COMMENT, comment);
        cc.addContentProperty(contentId,
                PROPERTY_FILE_NAME, fileName);
        cc.addContentProperty(contentId,
                PROPERTY_RECEIPT_TIME, new Timestamp(localId, time));
        cc.addContentProperty(contentId,
                PROPERTY_COMMENTS,
                new Comment(localId, creatorName, time, comment));
        cc.shareContent(contentId);
    }

    /**
     * Returns true if any receipt Timestamp in the header carries the local peer id; an empty set
     * gives false. Every element must be a Timestamp, or the cast fails.
     */
    public static boolean isReceiptMarked(ContentHeader contentHeader) {
        Log.d(TAG, "isReceiptMarked()");
        ShAirManager m = ShAirManager.getInstance();
        Peer localPeer = m.getMiddlewareController().getLocalPeer();
        String localId = localPeer.getPeerId();
        Set<Serializable> times = contentHeader.getPropertySet(PROPERTY_RECEIPT_TIME);
        for (Serializable s: times) {
            Timestamp t = (Timestamp) s;
            if (localId.equals(t.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a receipt Timestamp and an empty Comment for the local peer at the same instant. The
     * empty comment gives this peer a slot in getComments without adding any text. A second call
     * adds a second timestamp, which getRanking logs as a duplicate and skips.
     */
    public static void markReceipt(ContentHeader contentHeader) throws IOException {
        Log.d(TAG, "markReceipt()");
        ShAirManager m = ShAirManager.getInstance();
        Peer localPeer = m.getMiddlewareController().getLocalPeer();
        String localId = localPeer.getPeerId();
        String creatorName = m.getCreatorName();
        long t = TimeUtil.getNowLong();
        ContentController cc = m.getContentController();
        ContentId contentId = contentHeader.getContentId();
        cc.addContentProperty(contentId,
                PROPERTY_RECEIPT_TIME, new Timestamp(localId, t));
        cc.addContentProperty(contentId,
                PROPERTY_COMMENTS,
                new Comment(localId, creatorName, t, ""));
    }

    public static boolean isContentComplete(ContentHeader contentHeader) {
        return contentHeader.getTransferStatus().isCompleted();
    }

    /**
     * Treats the status as a fraction and truncates it: 0.457 gives 45, and only a full 1.0 gives
     * 100.
     */
    public static int getPercentangeDownloaded(ContentHeader contentHeader) {
        double p = contentHeader.getTransferStatus().getPercentageCompleted();
        return (int) (100 * p);
    }

    /**
     * Adds a new Comment instead of replacing an existing one, and mergeComments joins it after
     * the peer's earlier comments in time order.
     */
    public static void addComment(ContentHeader contentHeader, String comment)
            throws IOException {
        Log.d(TAG, "addComment()");
        ShAirManager m = ShAirManager.getInstance();
        Peer localPeer = m.getMiddlewareController().getLocalPeer();
        String localId = localPeer.getPeerId();
        String creatorName = m.getCreatorName();
        Long t = TimeUtil.getNowLong();
        ContentController cc = m.getContentController();
        cc.addContentProperty(contentHeader.getContentId(),
            PROPERTY_COMMENTS,
            new Comment(localId, creatorName, t, comment));
    }

    /**
     * The Thumbnail is built before either property is added, so if its constructor throws,
     * neither the type nor the thumbnail is set.
     */
    public static void addPhotoProperties(ContentHeader contentHeader, File file)
            throws IOException {
        Log.d(TAG, "addPhotoProperties()");
        ShAirManager m = ShAirManager.getInstance();
        ContentController cc = m.getContentController();
        ContentId contentId = contentHeader.getContentId();
        Thumbnail thumbnail = new Thumbnail(file, CameraUtil.CONTENT_TYPE_PHOTO);
        cc.addContentProperty(contentId,
            PROPERTY_CONTENT_TYPE, PROPERTY_CONTENT_TYPE_PHOTO);
        cc.addContentProperty(contentId, PROPERTY_THUMBNAIL, thumbnail);
    }

    /**
     * Works the same as addPhotoProperties but with the video type, which makes getFile and
     * isContentRead look in the Movies folder.
     */
    public static void addVideoProperties(ContentHeader contentHeader, File file)
            throws IOException {
        Log.d(TAG, "addVideoProperties()");
        ShAirManager m = ShAirManager.getInstance();
        ContentController cc = m.getContentController();
        ContentId contentId = contentHeader.getContentId();
        Thumbnail thumbnail = new Thumbnail(file, CameraUtil.CONTENT_TYPE_VIDEO);
        cc.addContentProperty(contentId,
            PROPERTY_CONTENT_TYPE, PROPERTY_CONTENT_TYPE_VIDEO);
        cc.addContentProperty(contentId, PROPERTY_THUMBNAIL, thumbnail);
    }

    /**
     * A missing creation time gives an empty string; otherwise the stored millisecond value is
     * formatted by TimeUtil.format.
     */
    public static String getCreationTime(ContentHeader contentHeader) {
        Serializable s = contentHeader.getProperty(PROPERTY_CREATION_TIME);
        if (s == null) {
            return "";
        } else {
            Long l = (Long) s;
            return TimeUtil.format(l);
        }
    }

    public static String getCreatorName(ContentHeader contentHeader) {
        Serializable s = contentHeader.getProperty(PROPERTY_CREATOR_NAME);
        if (s == null) {
            s = "";
        }
        return (String) s;
    }

    public static String getCreatorComment(ContentHeader contentHeader) {
        Serializable s = contentHeader.getProperty(PROPERTY_CREATOR_COMMENT);
        if (s == null) {
            s = "";
        }
        return (String) s;
    }

    public static String getFileName(ContentHeader contentHeader) {
        Serializable s = contentHeader.getProperty(PROPERTY_FILE_NAME);
        if (s == null) {
            s = "";
        }
        return (String) s;
    }

    public static String getContentType(ContentHeader contentHeader) {
        Serializable s = contentHeader.getProperty(PROPERTY_CONTENT_TYPE);
        if (s == null) {
            s = PROPERTY_CONTENT_TYPE_NONE;
        }
        return (String) s;
    }

    public static Thumbnail getThumbnail(ContentHeader contentHeader) {
        Serializable s = contentHeader.getProperty(PROPERTY_THUMBNAIL);
        if (s == null) {
            return null;
        }
        return (Thumbnail) s;
    }

    /**
     * Sorts the receipt timestamps oldest first and numbers the peer ids 0, 1, 2 in that order. A
     * repeated id keeps the rank of its earliest timestamp. For example, B at 50, A at 100 and A
     * at 200 give B→0 and A→1, and the second A is logged as a duplicate.
     */
    public static Map<String, Integer> getRanking(ContentHeader contentHeader) {
        Log.d(TAG, "getRanking()");
        Set<Serializable> times = contentHeader.getPropertySet(PROPERTY_RECEIPT_TIME);
        Timestamp[] timestamps = times.toArray(new Timestamp[0]);
        Arrays.sort(timestamps, new Comparator<Timestamp>() {
            @Override
            public int compare(Timestamp lhs, Timestamp rhs) {
                return TimeUtil.compare(lhs.time, rhs.time);
            }
        });
        int n = 0;
        Map<String, Integer> ranking = new HashMap<String, Integer>();
        for (int i = 0; i < timestamps.length; i++) {
            Log.d(TAG, "getRanking(): id = " + timestamps[i].id + ", time = " + timestamps[i].time);
            if (!ranking.containsKey(timestamps[i].id)) {
                ranking.put(timestamps[i].id, n);
                n++;
            } else {
                Log.e(TAG, "getRanking(): duplicated ID = " + timestamps[i].id);
            }
        }
        return ranking;
    }

    /**
     * The ranking from getRanking sets both the array length and each slot's position, so comments
     * come out in order of first receipt.
     */
    public static Comment[] getComments(ContentHeader contentHeader, Map<String, Integer> ranking) {
        Log.d(TAG, "getComments()");
        Set<Serializable> commentSet = contentHeader.getPropertySet(PROPERTY_COMMENTS);
        return mergeComments(commentSet, ranking);
    }

    // Private methods

    private static File getContentFile(File dir, ContentHeader contentHeader) throws IOException {
        // Canonical paths resolve ".." and links, so a stored name such as "../x" lands outside
        // dir and is rejected. Requiring the separator after base also rejects a sibling folder
        // whose name starts with dir's name.
        File file = new File(dir, getFileName(contentHeader));
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.startsWith(base + File.separator)) {
            throw new IOException("invalid file name: " + getFileName(contentHeader));
        }
        return file;
    }

    /**
     * Comments are sorted by time, so each slot collects one peer's text oldest first. The slot
     * index is the author's rank. Comments from unranked ids or with out-of-range ranks are logged
     * and dropped. A ranked peer with no comment leaves its slot null, so callers must handle null
     * entries.
     */
    private static Comment[] mergeComments(Set<Serializable> commentSet, Map<String, Integer> ranking) {
        Log.d(TAG, "mergeComments()");
        Comment[] comments = commentSet.toArray(new Comment[0]);
        Arrays.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment lhs, Comment rhs) {
                return TimeUtil.compare(lhs.time, rhs.time);
            }
        });

        int size = ranking.size();
        Comment[] mergedComments = new Comment[size];
        for (int i = 0; i < comments.length; i++) {
            Integer rank = ranking.get(comments[i].id);
            if (rank == null) {
                Log.e(TAG, "mergeComments(): ranking does not contain id = " + comments[i].id);
                continue;
            }
            if (rank < 0 || size <= rank) {
                Log.e(TAG, "mergeComments(): out of bound rank = " + rank);
                continue;
            }
            // The first comment for a slot becomes a new Comment, and later ones append their text
            // to it. A newline goes between them only when both sides are non-empty, so "", "hi"
            // and "yo" give "hi\nyo".
            if (mergedComments[rank] == null) {
                mergedComments[rank] = new Comment(comments[i]);
            } else {
                if (!mergedComments[rank].comment.isEmpty() && !comments[i].comment.isEmpty()) {
                    mergedComments[rank].comment += "\n";
                }
                mergedComments[rank].comment += comments[i].comment;
            }
        }
        return mergedComments;
    }
}
