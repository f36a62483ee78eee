/*
 * Builds a ViewCreator by hand: one config provider feeds both the environment factory and the
 * main binder factory, whose constructor references are passed in the order that factory's create
 * takes, and ViewCreatorFactory combines the two. The test then prints the built object and, by
 * reflection, each public field of its environment and mainBinder.
 */
package di;

import accessibility.Accessibility;
import binders.*;
import com.yandex.div.core.view2.divs.a_2;
import focus.Focus;
import java.lang.reflect.Field;
import javax.inject.Provider;
import net.Network;
import org.junit.Test;
import visibility.Visibility;

/** Example: wires ViewCreatorFactory from its factories and prints what it built. Run: mvn -B test -Dtest=DiExample */
public class DiExample {
    @Test
    public void wiresAViewCreator() throws IllegalAccessException {
        Provider<Config> config = ConfigFactory.getInstance();
        // The first provider yields null, so whatever the environment takes from it is null.
        EnvironmentFactory environment = EnvironmentFactory.create(() -> null, Network::new, config);
        MainBinderFactory binder = MainBinderFactory.create(config, Binder::new, Sizer::new, Margins::new,
                Gesture::new, a_2::new, Animator::new, Accessibility::new, Radius::new, Focus::new, Scroller::new,
                Divider::new, Padding::new, Shadow::new, Tint::new, Border::new, Typography::new, Visibility::new,
                Transition::new);
        // get() on the factory builds the ViewCreator from the two factories.
        ViewCreator built = ViewCreatorFactory.create(environment, binder).get();
        System.out.println(built);
        for (Object part : new Object[] {built.environment, built.mainBinder}) {
            System.out.println("  " + part);
            // getFields lists public fields only, inherited ones included, and f.get reads each
            // from that instance.
            for (Field f : part.getClass().getFields()) {
                System.out.println("    " + f.getName() + " = " + f.get(part));
            }
        }
    }
}
