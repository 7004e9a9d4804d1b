/** The reader's quiz screen (QuizActivity): the same list as the overview's quizzes tab. */
package fragments;

public class QuizFragment extends QuizzesFragment {
}
