package f;

/** A request, as e_2 names it (only as a type). */
public final class a0 {
}
