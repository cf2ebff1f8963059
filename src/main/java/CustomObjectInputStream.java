/*
 * Deserializes objects, resolving each class name through the current thread's context class
 * loader before falling back to the default lookup.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class CustomObjectInputStream extends ObjectInputStream {

	public CustomObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

	    try {
	        // Passing false loads the class without running its static initializers.
	        return Class.forName(desc.getName(), false, classLoader);
	    } catch (ClassNotFoundException e) {
	        // Fallback to default behavior
	        return super.resolveClass(desc);
	    }
	}
}
