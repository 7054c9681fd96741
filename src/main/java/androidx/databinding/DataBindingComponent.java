package androidx.databinding;

/**
 * The binding component interface the binding compiler would write (no binding compiler here). The layouts use no
 * binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
