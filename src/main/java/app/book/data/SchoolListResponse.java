/*
 * Holds a list of schools and a status; only the list has a getter.
 */
package app.book.data;

import java.util.List;

public class SchoolListResponse {


    private List<School> schoolList;
    private String status;



    public List<School> getSchoolList() {
        return schoolList;
    }

}
