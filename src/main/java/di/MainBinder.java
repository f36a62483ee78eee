/*
 * Immutable bundle of nineteen collaborators, exposed as public final fields: a Config, a Binder,
 * the sizing, margin, gesture, animation, accessibility, radius, focus, scrolling, divider,
 * padding, shadow, tint, border, typography, visibility and transition objects, plus an a_2. The
 * constructor copies each argument into the field of the same name and does nothing else, so the
 * class has no behaviour of its own.
 */
package di;

import accessibility.Accessibility;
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
import com.yandex.div.core.view2.divs.a_2;
import focus.Focus;
import visibility.Visibility;

public final class MainBinder {
    public final Config config;
    public final Binder binder;
    public final Sizer sizer;
    public final Margins margins;
    public final Gesture gesture;
    public final a_2 spanning;
    public final Animator animator;
    public final Accessibility accessibility;
    public final Radius radius;
    public final Focus focus;
    public final Scroller scroller;
    public final Divider divider;
    public final Padding padding;
    public final Shadow shadow;
    public final Tint tint;
    public final Border border;
    public final Typography typography;
    public final Visibility visibility;
    public final Transition transition;

    /**
     * Every parameter has a different type, so arguments passed in the wrong order fail to compile
     * instead of landing in the wrong field; nulls are accepted and stored as they are.
     */
    public MainBinder(final Config config, final Binder binder, final Sizer sizer, final Margins margins, final Gesture gesture, final a_2 spanning, final Animator animator, final Accessibility accessibility, final Radius radius, final Focus focus, final Scroller scroller, final Divider divider, final Padding padding, final Shadow shadow, final Tint tint, final Border border, final Typography typography, final Visibility visibility, final Transition transition) {
        this.config = config;
        this.binder = binder;
        this.sizer = sizer;
        this.margins = margins;
        this.gesture = gesture;
        this.spanning = spanning;
        this.animator = animator;
        this.accessibility = accessibility;
        this.radius = radius;
        this.focus = focus;
        this.scroller = scroller;
        this.divider = divider;
        this.padding = padding;
        this.shadow = shadow;
        this.tint = tint;
        this.border = border;
        this.typography = typography;
        this.visibility = visibility;
        this.transition = transition;
    }
}
