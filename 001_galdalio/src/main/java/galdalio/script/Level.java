/*
 * Plain holder of track, Vec3 group and Bounds tables with their counts; ObjectState.setup reads
 * groups by index.
 */
package galdalio.script;

public final class Level {
   public Group[] tracks;
   public int trackCount;
   public Vec3[] groups;
   public Bounds[] bounds;
   public int boundsCount;
   public Group currentTrack;
   public int currentTrackIndex;
   public int groupCount;
   public int hitPoints;
   public int imageIndex;
   public int score;
   public int firePeriod;
}
