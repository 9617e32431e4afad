package id.caltelin.mangatime.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A genre link: its page URL and its name. Parcelable, so Manga's parcel and the GENRE extra can
 * carry it; Gson stores it inside Manga as its two fields.
 */
public class Genre implements Parcelable {
    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in.readString(), in.readString());
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
    String url;
    String judul;

    public Genre(String url, String judul) {
        this.url = url;
        this.judul = judul;
    }

    public String getUrl() {
        return url;
    }

    public String getJudul() {
        return judul;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(judul);
    }
}
