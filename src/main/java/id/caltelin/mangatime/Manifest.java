/*
 * Holds the custom C2D_MESSAGE permission name as a static string constant.
 */
package id.caltelin.mangatime;

public final class Manifest {
  public Manifest() {}

  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "id.caltelin.mangatime.permission.C2D_MESSAGE";
  }
}
