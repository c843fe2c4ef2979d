// Stand-in for the rating-dialog library's listener as VulnerabilitiesActivity implements it: hears a
// rating below the threshold.
package rating;

public interface RatingListener {

    void onRatingSelected(int rating);
}
