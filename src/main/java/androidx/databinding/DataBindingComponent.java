package androidx.databinding;

/**
 * The component interface the binding compiler writes for an app (the project has none): it would
 * hand out the app's binding adapters, and the layouts use none.
 */
public interface DataBindingComponent {
}
