package app.fenlenix;

import java.util.Comparator;

/**
 * Comparator that sorts fenlenix according to certain criteria.
 */
public final class SortComparator implements Comparator {

    public final int _sort;
    public final SearchResults _owner;

    public SortComparator(final SearchResults owner, final int sort) {
        _sort = sort;
        _owner = owner;
    }

    /**
     * Primary keys are weighted by 1000 and stars break ties, which holds while stars differences
     * stay under 1000. Example: type 1 vs type 2 with stars 30 and 45 gives -1000 + 15 = -985, so
     * a sorts first. The rating sort compares stars first and votes only between equal stars.
     */
    public int compareItems(final Park a, final Park b) {
        switch(_sort) {
            case SearchResults.SORT_NEARBY:
                return a.distance - b.distance;
            case SearchResults.SORT_RATE:
                // Parks without a rate go last.
                return (a.rate <= 0 ? 1000: a.rate) - (b.rate <= 0 ? 1000: b.rate);
            case SearchResults.SORT_AMENITY:
                return (a.type - b.type) * 1000 + b.stars - a.stars;
            case SearchResults.SORT_RANK:
                return (b.rank - a.rank) * 1000 + b.stars - a.stars;
            case SearchResults.SORT_VOTES:
                return (b.votes - a.votes) * 1000 + b.stars - a.stars;
            case SearchResults.SORT_RATING:
                return a.stars != b.stars ? b.stars - a.stars : b.votes - a.votes;
            case SearchResults.SORT_NAME:
                return a.title.compareTo(b.title);
            case SearchResults.SORT_ADDRESS:
                return (a.city + a.state + a.title).compareTo(b.city + b.state + b.title);
            case SearchResults.SORT_NEARBY_REF:
                // indexOf gives -1 for ids missing from copiedIds, so such parks sort before every
                // listed one.
                return this._owner.copiedIds.indexOf(a.pkId) - this._owner.copiedIds.indexOf(b.pkId);
            // SORT_STATE has no case of its own and ends up here: by state, then title.
            default:
                return (a.state + a.title).compareTo(b.state + b.title);
        }
    }

    @Override
    public int compare(final Object a, final Object b) {
        return compareItems((Park)a, (Park)b);
    }
}
