package ebook.content;

/** Request contexts of the end-of-lesson (EOL) quiz content requests the reader page makes. */
interface eolContexts {
    String CONTEXT_EOL_QUIZ_SECTION_REQUEST = "eolQuizSectionRequest";
    String CONTEXT_EOL_QUIZ_ASSESSMENT_DETAILS_REQUEST = "eolQuizAssessmentDetailsRequest";
    String CONTEXT_EOL_QUIZ_SUBSCRIPTION_REQUEST = "eolQuizSubscriptionRequest";
}
