package ebook.content;

/** Names of the facade events the book content loader sends. */
final class EventTypes {
    private EventTypes() {
    }

    /** Events about the e-book's content. */
    static final class eBookEventTypes {
        private eBookEventTypes() {
        }

        /** A stored EOL quiz section was read; body {'entry': ..., 'index': ...}. */
        static final String EVENT_EOL_QUIZ_CONTENT_READY = "EVENT_EOL_QUIZ_CONTENT_READY";
        /** The answer of a text-to-speech audio request; body is the result text. */
        static final String EVENT_SEND_AUDIO_REQUEST = "EVENT_SEND_AUDIO_REQUEST";
    }
}
