// Stand-in for the rating-dialog library's listener as MainActivity implements it: hears a rating
// below the threshold, for which the app asks for feedback.
package s3;

public interface RatingListener {

    void onFeedbackRequested(int rating);
}
