package responses;

/** A response and the result it carries. */
public interface ResponseData {
    Object getResult();
}
