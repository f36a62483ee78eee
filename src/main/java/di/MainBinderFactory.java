/*
 * Dagger factory that assembles a MainBinder from nineteen dependencies: a Config, a Binder and
 * seventeen further components. The constructor and create() only store providers. get() resolves
 * every provider once, in field order, and hands the values to newInstance(), which calls the
 * MainBinder constructor positionally. All nineteen parameter types differ, so a swapped argument
 * fails to compile. Adding, removing or reordering a dependency still means editing the fields,
 * the constructor, create(), newInstance() and get() together.
 */
package di;

import dagger.internal.Factory;
import javax.inject.Provider;
import binders.Animator;
import binders.Binder;
import binders.Border;
import binders.Divider;
import binders.Gesture;
import binders.Margins;
import binders.Padding;
import binders.Radius;
import binders.Scroller;
import binders.Shadow;
import binders.Sizer;
import binders.Tint;
import binders.Transition;
import binders.Typography;
import accessibility.Accessibility;
import focus.Focus;
import visibility.Visibility;

public final class MainBinderFactory implements Factory<MainBinder> {
    /**
     * Each field holds an unresolved provider rather than an instance. This lets get() obtain
     * values lazily and lets each dependency keep whatever scope its provider gives it.
     */
    private final Provider<Config> configProvider;
    private final Provider<Binder> binderProvider;
    private final Provider<Sizer> sizerProvider;
    private final Provider<Margins> marginsProvider;
    private final Provider<Gesture> gestureProvider;
    /**
     * The a_2 type is written with its fully qualified name because it has no import in this file.
     * The field keeps the spanningProvider name that the constructor and create() also use.
     */
    private final Provider<com.yandex.div.core.view2.divs.a_2> spanningProvider;
    private final Provider<Animator> animatorProvider;
    private final Provider<Accessibility> accessibilityProvider;
    private final Provider<Radius> radiusProvider;
    private final Provider<Focus> focusProvider;
    private final Provider<Scroller> scrollerProvider;
    private final Provider<Divider> dividerProvider;
    private final Provider<Padding> paddingProvider;
    private final Provider<Shadow> shadowProvider;
    private final Provider<Tint> tintProvider;
    private final Provider<Border> borderProvider;
    private final Provider<Typography> typographyProvider;
    private final Provider<Visibility> visibilityProvider;
    private final Provider<Transition> transitionProvider;

    /**
     * Stores the nineteen providers without calling any of them, so building the factory creates
     * no objects. Its parameter order is the order create() must forward.
     */
    public MainBinderFactory(final Provider<Config> configProvider,
                             final Provider<Binder> binderProvider,
                             final Provider<Sizer> sizerProvider,
                             final Provider<Margins> marginsProvider,
                             final Provider<Gesture> gestureProvider,
                             final Provider<com.yandex.div.core.view2.divs.a_2> spanningProvider,
                             final Provider<Animator> animatorProvider,
                             final Provider<Accessibility> accessibilityProvider,
                             final Provider<Radius> radiusProvider,
                             final Provider<Focus> focusProvider,
                             final Provider<Scroller> scrollerProvider,
                             final Provider<Divider> dividerProvider,
                             final Provider<Padding> paddingProvider,
                             final Provider<Shadow> shadowProvider,
                             final Provider<Tint> tintProvider,
                             final Provider<Border> borderProvider,
                             final Provider<Typography> typographyProvider,
                             final Provider<Visibility> visibilityProvider,
                             final Provider<Transition> transitionProvider) {
        // Assignments only. The fields are final, so the providers cannot be replaced after
        // construction.
        this.configProvider = configProvider;
        this.binderProvider = binderProvider;
        this.sizerProvider = sizerProvider;
        this.marginsProvider = marginsProvider;
        this.gestureProvider = gestureProvider;
        this.spanningProvider = spanningProvider;
        this.animatorProvider = animatorProvider;
        this.accessibilityProvider = accessibilityProvider;
        this.radiusProvider = radiusProvider;
        this.focusProvider = focusProvider;
        this.scrollerProvider = scrollerProvider;
        this.dividerProvider = dividerProvider;
        this.paddingProvider = paddingProvider;
        this.shadowProvider = shadowProvider;
        this.tintProvider = tintProvider;
        this.borderProvider = borderProvider;
        this.typographyProvider = typographyProvider;
        this.visibilityProvider = visibilityProvider;
        this.transitionProvider = transitionProvider;
    }

    /**
     * Static entry point equivalent to the constructor. It must be updated along with the
     * constructor whenever a dependency is added or removed.
     */
    public static MainBinderFactory create(final Provider<Config> configProvider,
                                           final Provider<Binder> binderProvider,
                                           final Provider<Sizer> sizerProvider,
                                           final Provider<Margins> marginsProvider,
                                           final Provider<Gesture> gestureProvider,
                                           final Provider<com.yandex.div.core.view2.divs.a_2> spanningProvider,
                                           final Provider<Animator> animatorProvider,
                                           final Provider<Accessibility> accessibilityProvider,
                                           final Provider<Radius> radiusProvider,
                                           final Provider<Focus> focusProvider,
                                           final Provider<Scroller> scrollerProvider,
                                           final Provider<Divider> dividerProvider,
                                           final Provider<Padding> paddingProvider,
                                           final Provider<Shadow> shadowProvider,
                                           final Provider<Tint> tintProvider,
                                           final Provider<Border> borderProvider,
                                           final Provider<Typography> typographyProvider,
                                           final Provider<Visibility> visibilityProvider,
                                           final Provider<Transition> transitionProvider) {
        // Passes the providers straight through in the same order; no provider is invoked here.
        return new MainBinderFactory(configProvider, binderProvider, sizerProvider, marginsProvider, gestureProvider, spanningProvider, animatorProvider, accessibilityProvider, radiusProvider, focusProvider, scrollerProvider, dividerProvider, paddingProvider, shadowProvider, tintProvider, borderProvider, typographyProvider, visibilityProvider, transitionProvider);
    }

    /**
     * Builds a MainBinder directly from values already in hand, bypassing the providers. Its
     * parameter list must mirror the MainBinder constructor, because the arguments are passed on
     * by position.
     */
    public static MainBinder newInstance(final Config config,
                                         final Binder binder,
                                         final Sizer sizer,
                                         final Margins margins,
                                         final Gesture gesture,
                                         final com.yandex.div.core.view2.divs.a_2 spanning,
                                         final Animator animator,
                                         final Accessibility accessibility,
                                         final Radius radius,
                                         final Focus focus,
                                         final Scroller scroller,
                                         final Divider divider,
                                         final Padding padding,
                                         final Shadow shadow,
                                         final Tint tint,
                                         final Border border,
                                         final Typography typography,
                                         final Visibility visibility,
                                         final Transition transition) {
        return new MainBinder(config, binder, sizer, margins, gesture, spanning, animator, accessibility, radius, focus, scroller, divider, padding, shadow, tint, border, typography, visibility, transition);
    }

    @Override
    public MainBinder get() {
        // Resolves the providers one by one in declaration order, Config first and Transition
        // last, then builds the binder. Each call produces a new MainBinder. If any provider
        // throws, the exception propagates from get(), and no MainBinder is made.
        return newInstance(
                this.configProvider.get(),
                this.binderProvider.get(),
                this.sizerProvider.get(),
                this.marginsProvider.get(),
                this.gestureProvider.get(),
                this.spanningProvider.get(),
                this.animatorProvider.get(),
                this.accessibilityProvider.get(),
                this.radiusProvider.get(),
                this.focusProvider.get(),
                this.scrollerProvider.get(),
                this.dividerProvider.get(),
                this.paddingProvider.get(),
                this.shadowProvider.get(),
                this.tintProvider.get(),
                this.borderProvider.get(),
                this.typographyProvider.get(),
                this.visibilityProvider.get(),
                this.transitionProvider.get()
        );
    }
}
