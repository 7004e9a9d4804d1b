/*
 * Holds a school's details. Only id and name have setters, and toString returns the name, which is
 * null until setSchoolName is called.
 */
package app.book.data;

public class School {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String schoolName;

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    @Override
    public String toString() {
        return schoolName;
    }

    private String postcode;

    private String sector;

    private String suburb;

    private String ageId;

    private String status;

    private String latitude;

    private String state;


    private String type;
    private String parentSchoolId;
    private String longitude;

}
