package fragments;

/** The reader's quiz screen (QuizActivity): the same list as the overview's quizzes tab. */
public class QuizFragment extends QuizzesFragment {
}
