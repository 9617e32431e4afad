/*
 * Holds the details of one manga: title, url, cover, status, year, author, serialization, score,
 * description and alternative title as strings, plus its chapters and its genres as lists. It can
 * be passed between Android components as a Parcel. writeToParcel writes the ten strings and then
 * each list behind a presence byte, and the Parcel constructor reads them back in exactly that
 * order. Adding, removing or reordering a field means changing both methods together, or every
 * later field is read from the wrong place.
 */
package id.caltelin.mangatime.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Manga implements Parcelable {
    /**
     * CREATOR is the entry point Android uses to rebuild Manga objects from a Parcel; it hands off
     * to the protected Parcel constructor.
     */
    public static final Creator<Manga> CREATOR = new Creator<Manga>() {
        @Override
        public Manga createFromParcel(Parcel in) {
            return new Manga(in);
        }

        @Override
        public Manga[] newArray(int size) {
            return new Manga[size];
        }
    };
    String judul;
    String url;
    String cover;
    String status;
    String year;
    String author;
    String serialization;
    String score;
    String deskripsi;
    String alternative;
    /**
     * The chapter list is parcelled element by element through writeList, so each Chapter is
     * written by its own Parcelable code.
     */
    List<Chapter> chapters;
    List<Genre> genres;

    public String getJudul() {
        return judul;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSerialization() {
        return serialization;
    }

    public void setSerialization(String serialization) {
        this.serialization = serialization;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public void setDeskripsi(String deskripsi) {
        this.deskripsi = deskripsi;
    }

    public String getAlternative() {
        return alternative;
    }

    public void setAlternative(String alternative) {
        this.alternative = alternative;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }

    public Manga() {
    }

    /**
     * Arguments run in the same order as the fields and the parcel layout, and the two lists are
     * stored as the same objects, not copied.
     */
    public Manga(String judul, String url, String cover, String status, String year, String author, String serialization, String score, String deskripsi, String alternative, List<Chapter> chapters, List<Genre> genres) {
        this.judul = judul;
        this.url = url;
        this.cover = cover;
        this.status = status;
        this.year = year;
        this.author = author;
        this.serialization = serialization;
        this.score = score;
        this.deskripsi = deskripsi;
        this.alternative = alternative;
        this.chapters = chapters;
        this.genres = genres;
    }

    protected Manga(Parcel in) {
        judul = in.readString();
        url = in.readString();
        cover = in.readString();
        status = in.readString();
        year = in.readString();
        author = in.readString();
        serialization = in.readString();
        score = in.readString();
        deskripsi = in.readString();
        alternative = in.readString();
        // A byte of 1 means a chapter list follows, and any other value leaves chapters null. The
        // Chapter class loader lets readList rebuild each element as a Chapter.
        if (in.readByte() == 0x01) {
            chapters = new ArrayList<Chapter>();
            in.readList(chapters, Chapter.class.getClassLoader());
        } else {
            chapters = null;
        }
        // The genres check is the same and must stay after the chapters block, because the genres
        // marker sits after the chapter entries in the parcel.
        if (in.readByte() == 0x01) {
            genres = new ArrayList<Genre>();
            in.readList(genres, Genre.class.getClassLoader());
        } else {
            genres = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(judul);
        dest.writeString(url);
        dest.writeString(cover);
        dest.writeString(status);
        dest.writeString(year);
        dest.writeString(author);
        dest.writeString(serialization);
        dest.writeString(score);
        dest.writeString(deskripsi);
        dest.writeString(alternative);
        // A null list writes only a 0 byte, so null comes back as null, while an empty list comes
        // back as an empty ArrayList.
        if (chapters == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(chapters);
        }
        if (genres == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(genres);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
