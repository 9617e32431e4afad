/*
 * Describes one chapter by url, title, a checked flag, an offline flag and a list of strings, and
 * can be passed through an Android Parcel. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order, because a Parcel carries no field names.
 */
package id.caltelin.mangatime.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Chapter implements Parcelable {
    /**
     * Android uses CREATOR to rebuild Chapter objects; it calls the Parcel constructor for each
     * one.
     */
    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel in) {
            return new Chapter(in);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
    String url;
    String judul;
    boolean checked;
    boolean isOffline;
    List<String> dataOfline;

    public Chapter() {
    }

    public Chapter(String url, String judul, boolean checked, boolean isOffline, List<String> dataOfline) {
        this.url = url;
        this.judul = judul;
        this.checked = checked;
        this.isOffline = isOffline;
        this.dataOfline = dataOfline;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJudul() {
        return judul;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public List<String> getDataOfline() {
        return dataOfline;
    }

    public void setDataOfline(List<String> dataOfline) {
        this.dataOfline = dataOfline;
    }

    protected Chapter(Parcel in) {
        url = in.readString();
        judul = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        checked = in.readByte() != 0;
        isOffline = in.readByte() != 0;
        // A marker byte tells a null list (0) from a present one (1), so null survives the round
        // trip, while an empty list comes back empty rather than null.
        if (in.readByte() == 0x01) {
            dataOfline = new ArrayList<String>();
            in.readList(dataOfline, String.class.getClassLoader());
        } else {
            dataOfline = null;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(judul);
        dest.writeByte((byte) (checked ? 0x01 : 0x00));
        dest.writeByte((byte) (isOffline ? 0x01 : 0x00));
        if (dataOfline == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(dataOfline);
        }
    }
}
