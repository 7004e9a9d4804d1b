package app.model;

/** The re-tag screen's feed state (built by SimpleFeedPresenter); the same state as AnnotationModel. */
public class FeedModel extends AnnotationModel {

    private static final long serialVersionUID = 1L;
}
