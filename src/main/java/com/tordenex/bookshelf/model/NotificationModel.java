/*
 * Parcelable value holder with 23 fields that can be filled from a Book, through setters, or from
 * a Parcel, and written back to a Parcel. The Book constructor copies each Book getter into the
 * field beside it. Only some fields have getters or setters; subtitle, imageUrl, actionUrl, read,
 * sortOrder, flags, code, version and label are reachable only through the parcel.
 */
package com.tordenex.bookshelf.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.book.Book;

/**
 * Parcelable record. writeToParcel and the Parcel constructor must list the same fields in the
 * same order and types, 23 in all. Any mismatch shifts every later read.
 */
public class NotificationModel implements Parcelable {
    private String title;
    private String coverUrl;
    /**
     * Starts empty rather than null when the no-argument constructor is used; code and label do
     * the same.
     */
    private String message = "";
    private String link;
    private String subtitle;
    private String imageUrl;
    private String actionUrl;
    private int priority;
    private boolean read;
    private int type;
    private int status;
    private long createdAt;
    private long updatedAt;
    private long expiresAt;
    private int sortOrder;
    private int flags;
    private String code = "";

    public int getRecordId() {
        return recordId;
    }

    /**
     * Stays -1 until assigned by setRecordId, the Book constructor or unparcelling.
     */
    private int recordId = -1;

    /**
     * Copies one Book getter into every field except totalSize, which stays 0 until setTotalSize
     * is called; null strings from Book are kept, and Parcel writes and reads them back as null.
     */
    public NotificationModel(Book book) {
        this.title = book.getBookId();
        this.coverUrl = book.getTitle();
        this.message = book.getCoverUrl();
        this.link = book.getIsbn();
        this.subtitle = book.getDescription();
        this.imageUrl = book.getSrcUrl();
        this.actionUrl = book.getDownloadUrl();
        this.priority = book.getDownloadStatus();
        this.read = book.isSynced();
        this.type = book.getSortIndex();
        this.status = book.getPageDirection();
        this.createdAt = book.getLastAccessTime();
        this.updatedAt = book.getLastSyncedTime();
        this.expiresAt = book.getLastViewTime();
        this.sortOrder = book.getDetailPopulated();
        this.flags = book.getSaveSyncPopulated();
        this.code = book.getOpcrUrl();
        this.duration = book.getSyncTime();
        this.count = book.getSearchDbStatus();
        this.version = book.getBookStatus();
        this.label = book.getVersion();
        this.recordId = book.getUpdateRequiredType();
    }

    /**
     * Leaves every field at its declared default: null for most strings, empty for message, code
     * and label, 0 for numbers and -1 for recordId.
     */
    public NotificationModel() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(coverUrl);
        dest.writeString(message);
        dest.writeString(link);
        dest.writeString(subtitle);
        dest.writeString(imageUrl);
        dest.writeString(actionUrl);
        dest.writeInt(priority);
        // The boolean is stored as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeLong(expiresAt);
        dest.writeInt(sortOrder);
        // this.flags is needed because the parameter named flags shadows the field; writing the
        // bare name would store the Parcelable write flags instead of the field.
        dest.writeInt(this.flags);
        dest.writeString(code);
        dest.writeLong(duration);
        dest.writeInt(count);
        dest.writeInt(version);
        dest.writeString(label);
        dest.writeInt(recordId);
        // totalSize is written last, so it must also be read last.
        dest.writeLong(totalSize);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public int getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * These initializers run at construction before either constructor body, even though they are
     * declared below the methods, so their defaults apply to both constructors.
     */
    private long duration=0;
    private int count=0;
    private int version=0;
    private String label="";
    /** Size in bytes of the whole download, as recorded for a restored download. */
    private long totalSize=0;

    /**
     * Reads fields in exactly the order writeToParcel wrote them; here flags needs no this because
     * no parameter shadows it.
     */
    protected NotificationModel(Parcel in) {
        title = in.readString();
        coverUrl = in.readString();
        message = in.readString();
        link = in.readString();
        subtitle = in.readString();
        imageUrl = in.readString();
        actionUrl = in.readString();
        priority = in.readInt();
        read = in.readByte() != 0;
        type = in.readInt();
        status = in.readInt();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        expiresAt = in.readLong();
        sortOrder = in.readInt();
        flags = in.readInt();
        code = in.readString();
        duration = in.readLong();
        count = in.readInt();
        version = in.readInt();
        label = in.readString();
        recordId = in.readInt();
        totalSize = in.readLong();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances, so it has to stay
     * public static final.
     */
    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setStatus(int status) {

        this.status = status;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }
}
