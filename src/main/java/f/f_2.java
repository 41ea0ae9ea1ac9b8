package f;

/** A call's callback, as e_2 names it (only as a type). */
public interface f_2 {
}
