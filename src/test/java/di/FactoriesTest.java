/*
 * Checks that each factory builds its product by asking its providers, by logging in `asked` every
 * value a provider hands out. `p` wraps a fixed value, and `via` wraps a nested factory, so a
 * nested product is logged right after all of its own inputs. The expected lists therefore fix
 * both what each product holds and the order in which providers are asked. JUnit makes a new
 * instance for each test, so `asked` starts empty in each one.
 */
package di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import accessibility.Accessibility;
import android.content.Context;
import binders.*;
import com.yandex.div.core.view2.divs.a_2;
import common.*;
import data.Repository;
import focus.Focus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import javax.inject.Provider;
import monitoring.Monitor;
import net.Network;
import org.junit.Test;
import visibility.Visibility;

public class FactoriesTest {
    /** What each provider handed out, in the order asked. */
    private final List<Object> asked = new ArrayList<>();

    /**
     * Wraps a fixed value in a provider that logs the value each time it is asked.
     */
    private <T> Provider<T> p(T value) {
        return () -> { asked.add(value); return value; };
    }

    /**
     * Logs the product only after the wrapped factory has built it, so the factory's own inputs
     * come earlier in `asked`.
     */
    private <T> Provider<T> via(Provider<T> factory) {
        return () -> { T made = factory.get(); asked.add(made); return made; };
    }

    @Test
    public void factoriesBuildTheirProductsFromTheirProviders() {
        // The environment provider is asked before the main binder provider, so all of the
        // environment's entries come first in `asked`.
        ViewCreator vc = ViewCreatorFactory.create(
                via(EnvironmentFactory.create(p((Context) null), p(new Network()), via(ConfigFactory.getInstance()))),
                via(MainBinderFactory.create(via(ConfigFactory.getInstance()), p(new Binder()), p(new Sizer()),
                        p(new Margins()), p(new Gesture()), p(new a_2()), p(new Animator()), p(new Accessibility()),
                        p(new Radius()), p(new Focus()), p(new Scroller()), p(new Divider()), p(new Padding()),
                        p(new Shadow()), p(new Tint()), p(new Border()), p(new Typography()), p(new Visibility()),
                        p(new Transition())))).get();
        Environment e = vc.environment;
        MainBinder b = vc.mainBinder;
        // Each group lists a product's inputs in parameter order, followed by the product itself.
        // For example, the first four entries are context, network and config, then the
        // environment.
        assertEquals(Arrays.asList(e.context, e.network, e.config, e, b.config, b.binder, b.sizer, b.margins,
                b.gesture, b.spanning, b.animator, b.accessibility, b.radius, b.focus, b.scroller, b.divider,
                b.padding, b.shadow, b.tint, b.border, b.typography, b.visibility, b.transition, b), asked);

        // Clears the log so the next group is compared on its own.
        asked.clear();
        SettingsLoader sl = SettingsLoaderFactory.create(via(SettingsFactory.getInstance()), via(DataLoaderFactory.create(
                p(new Storage()), p(new RequestQueue()), p(new Clock()), p(new Parser())))).get();
        DataLoader d = sl.dataLoader;
        assertEquals(Arrays.asList(sl.settings, d.storage, d.requestQueue, d.clock, d.parser, d), asked);

        asked.clear();
        ResourceResolver rr = ResourceResolverFactory.create(p((Context) null), via(ResourceOptionsFactory.getInstance())).get();
        // The cast picks `ExecutorService` as the provider's type parameter.
        TaskRunner tr = TaskRunnerFactory.create(p(new Scheduler()), p((ExecutorService) ForkJoinPool.commonPool())).get();
        RepositoryHolder rh = RepositoryHolderFactory.create(p(new Repository())).get();
        assertEquals(Arrays.asList(rr.context, rr.options, tr.scheduler, tr.executor, rh.repository), asked);
        // The plain lambda does not log anything, so this check leaves `asked` unchanged.
        assertTrue(BooleanFactory.create(() -> true).get().value);
        assertNotNull(RegistryFactory.getInstance().get());
    }

    @Test
    public void monitorPairAsksTheFirstProviderFirstAndKeepsItFirst() {
        Monitor first = new Monitor(), second = new Monitor();
        // The two monitors are separate instances, so `assertSame` can tell them apart.
        MonitorPair pair = MonitorPairFactory.create(p(first), p(second)).get();
        assertEquals(Arrays.asList(first, second), asked);
        assertSame(first, pair.first);
        assertSame(second, pair.second);
    }
}
