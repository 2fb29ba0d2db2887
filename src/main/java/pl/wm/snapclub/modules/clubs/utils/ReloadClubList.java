package pl.wm.snapclub.modules.clubs.utils;

/**
 * Asks the club list to load again: all clubs, or only the favourites.
 */
public class ReloadClubList {

    private final boolean favorite;

    public ReloadClubList(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
