/*
 * A function whose body is picked by an id and which holds one value captured at construction; id
 * 3 tests a File against a captured collection of paths.
 */
package function;

import java.io.File;
import java.util.Collection;
import java.util.function.Function;

public final class CapturingLambda implements Function<Object, Object> {
    private final Object captured;
    private final int id;

    public CapturingLambda(Object captured, int id) {
        this.captured = captured;
        this.id = id;
    }

    @Override
    public Object apply(Object argument) {
        switch (id) {
            case 3:
                // Whether the captured paths hold the file's absolute path.
                return ((Collection) captured).contains(((File) argument).getAbsolutePath());
            default:
                throw new IllegalArgumentException("No lambda " + id);
        }
    }
}
