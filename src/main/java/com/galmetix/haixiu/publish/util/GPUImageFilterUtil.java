/*
 * Builds the GPUImage filters that the publish screen offers and maps a 0–100 slider value onto
 * each filter's strength. FilterType's ordinals, together with the range from
 * getNormalFilterRange, drive getNormalGPUImageFilterList: index -1 yields the none filter, and
 * every other index is turned into a FilterType and passed to createFilterForType. That method
 * dispatches to a private factory, which instantiates the filter class reflectively and hands it
 * its lookup bitmaps decoded from drawable resources. FilterAdjuster is used separately: setFilter
 * must be called with a created filter before adjust, which then rescales the percentage onto that
 * filter's mix or contrast.
 */
package com.galmetix.haixiu.publish.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galmetix.haixiu.R;
import com.galmetix.haixiu.gpuimage.filter.In1977Filter;
import com.galmetix.haixiu.gpuimage.filter.InAmaroFilter;
import com.galmetix.haixiu.gpuimage.filter.InBrannanFilter;
import com.galmetix.haixiu.gpuimage.filter.InEarlybirdFilter;
import com.galmetix.haixiu.gpuimage.filter.InFourInputFilter;
import com.galmetix.haixiu.gpuimage.filter.InInkwellFilter;
import com.galmetix.haixiu.gpuimage.filter.InRiseFilter;
import com.galmetix.haixiu.gpuimage.filter.InSierraFilter;
import com.galmetix.haixiu.gpuimage.filter.InSixInputFilter;
import com.galmetix.haixiu.gpuimage.filter.InThreeInputFilter;
import com.galmetix.haixiu.gpuimage.filter.InToasterFilter;
import com.galmetix.haixiu.gpuimage.filter.InXproIIFilter;
import com.galmetix.haixiu.gpuimage.filter.NoneFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class GPUImageFilterUtil {

    public static final int NORMAL_FILTER_COUNT = 1 + 11;

    /**
     * Delegates to the reflective factory with NoneFilter, so the result is null if NoneFilter
     * cannot be instantiated through its no-argument constructor.
     */
    public static GPUImageFilter createNoneFilter(Context context) {
        return createNoneFilter(context, NoneFilter.class);
    }

    /**
     * Returns one entry per index in the normal range; with the current range of -1..8 that is 10
     * filters, the none filter first and then the nine FilterType constants in ordinal order.
     * Entries can be null when a factory fails, because factories return null instead of throwing.
     */
    public static List<GPUImageFilter> getNormalGPUImageFilterList(Context context) {
        List<GPUImageFilter> filterList = new ArrayList<>();
        FilterCategoryRange range = FilterType.getNormalFilterRange();
        // Both bounds are inclusive, and i above -1 is used directly as an ordinal. A range end
        // beyond the last FilterType ordinal would throw ArrayIndexOutOfBoundsException.
        for (int i = range.mBeginIndex; i <= range.mEndIndex; ++i) {
            // -1 is not a FilterType ordinal; it is the range's marker for the none filter that
            // precedes the real types.
            if (i == -1) {  //none
                filterList.add(createNoneFilter(context));
            } else {
                // values() returns a fresh array on each call; the index-to-type mapping depends
                // on the declaration order of the enum constants.
                filterList.add(createFilterForType(context, FilterType.values()[i]));
            }
        }
        return filterList;
    }

    /**
     * Each case names both the factory and the concrete filter class, and the factory decides how
     * many bitmaps the filter receives. A null type throws NullPointerException at the switch,
     * because Java switches on enums that way.
     */
    public static GPUImageFilter createFilterForType(final Context context, final GPUImageFilterUtil.FilterType type) {
        switch (type) {
            case BLEND_RISE:
                return createRiseBlendFilter(context, InRiseFilter.class);
            case BLEND_XPROII:
                return createXproIIBlendFilter(context, InXproIIFilter.class);
            case BLEND_AMARO:
                return createAmaroBlendFilter(context, InAmaroFilter.class);
            case BLEND_1977:
                return create1977BlendFilter(context, In1977Filter.class);
            case BLEND_EARLYBIRD:
                return createEarlybirdBlendFilter(context, InEarlybirdFilter.class);
            case BLEND_TOASTER:
                return createToasterBlendFilter(context, InToasterFilter.class);
            case BLEND_BRANNAN:
                return createBrannanBlendFilter(context, InBrannanFilter.class);
            case BLEND_INKWELL:
                return createInkwellBlendFilter(context, InInkwellFilter.class);
            case BLEND_SIERRA:
                return createSierraBlendFilter(context, InSierraFilter.class);
            // Reached only for a FilterType constant that has no case above, so a new enum
            // constant needs a matching case here or list building will throw.
            default:
                throw new IllegalStateException("No filter of that type!");
        }
    }

    /********************************************如下处理美颜相关滤镜**********************************************/

    private static GPUImageFilter createMeiFuFilter(Context context, Class<? extends GPUImageFilter> filterClass) {
        // This is the same reflective pattern as the other single-input factories: it needs an
        // accessible no-argument constructor, and on any failure it prints the stack trace and
        // returns null.
        GPUImageFilter filter = null;
        try {
            filter = filterClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }

    //美颜-素颜
    private static GPUImageFilter createMeiYanOriginFilter(Context context, Class<? extends GPUImageFilter> filterClass) {
        GPUImageFilter filter = null;
        try {
            filter = filterClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }


    /********************************************如上处理美颜相关滤镜**********************************************/

    private static GPUImageFilter createNoneFilter(Context context, Class<? extends GPUImageFilter> filterClass) {
        // Context is not used here; the parameter only keeps the signature in line with the
        // bitmap-loading factories.
        GPUImageFilter filter = null;
        try {
            filter = filterClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }

    private static GPUImageFilter createOriginalFilter(Context context, Class<? extends GPUImageFilter> filterClass) {
        GPUImageFilter filter = null;
        try {
            filter = filterClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }

    /**
     * Two-input filters take one extra texture through setBitmap, decoded here from a drawable.
     */
    private static GPUImageFilter createNashvilleBlendFilter(Context context, Class<? extends GPUImageTwoInputFilter> filterClass) {
        GPUImageTwoInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            // BitmapFactory.decodeResource returns null rather than throwing when decoding fails,
            // so a filter can come back non-null while holding a null bitmap.
            filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map));
        } catch (Exception e) {
            e.printStackTrace();
            // The catch resets filter to null so that a filter created before the failure is not
            // returned half configured.
            filter = null;
        }
        return filter;
    }

    private static GPUImageFilter create1977BlendFilter(Context context, Class<? extends GPUImageTwoInputFilter> filterClass) {
        GPUImageTwoInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.in1977_map));
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    private static GPUImageFilter createInkwellBlendFilter(Context context, Class<? extends GPUImageTwoInputFilter> filterClass) {
        GPUImageTwoInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Amaro and Rise decode the same background and overlay and differ only in the third map. Each
     * call decodes fresh bitmaps, since there is no caching.
     */
    private static GPUImageFilter createAmaroBlendFilter(Context context, Class<? extends InFourInputFilter> filterClass) {
        InFourInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.sdk_blackboard_1024);
            Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_map);
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.sdk_amaro_map);
            // Arguments are passed in the order setBitmap receives them, so swapping them changes
            // which image feeds which filter input.
            filter.setBitmap(bg, overlay, map);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Three-input filters receive two extra bitmaps: here a colour map and the vignette map, which
     * the Walden and Earlybird factories also use.
     */
    private static GPUImageFilter createXproIIBlendFilter(Context context, Class<? extends InThreeInputFilter> filterClass) {
        InThreeInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.xpro_map);
            Bitmap vm = BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map);
            filter.setBitmap(map, vm);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    private static GPUImageFilter createWALDENBlendFilter(Context context, Class<? extends InThreeInputFilter> filterClass) {
        InThreeInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map);
            Bitmap vm = BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map);
            filter.setBitmap(map, vm);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Like Walden, but the second bitmap is a gradient map instead of the shared vignette.
     */
    private static GPUImageFilter createValenciaBlendFilter(Context context, Class<? extends InThreeInputFilter> filterClass) {
        InThreeInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.valencia_map);
            Bitmap gm = BitmapFactory.decodeResource(context.getResources(), R.drawable.valencia_gradient_map);
            filter.setBitmap(map, gm);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * The order here is vignette, overlay, then map, unlike Amaro's background, overlay, map, so
     * each argument stays tied to its own image.
     */
    private static GPUImageFilter createSierraBlendFilter(Context context, Class<? extends InFourInputFilter> filterClass) {
        InFourInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap vm = BitmapFactory.decodeResource(context.getResources(), R.drawable.sierra_vignette);
            Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_map);
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.sierra_map);
            filter.setBitmap(vm, overlay, map);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Six-input filters take five bitmaps in one setBitmap call, and a failure in any single
     * decode or in the call itself discards the whole filter.
     */
    private static GPUImageFilter createHefeBlendFilter(Context context, Class<? extends InSixInputFilter> filterClass) {
        InSixInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap edgeBurn = BitmapFactory.decodeResource(context.getResources(), R.drawable.edge_burn);
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.hefe_map);
            Bitmap gradientMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hefe_gradient_map);
            Bitmap softLight = BitmapFactory.decodeResource(context.getResources(), R.drawable.hefe_soft_light);
            Bitmap metal = BitmapFactory.decodeResource(context.getResources(), R.drawable.hefe_metal);
            filter.setBitmap(edgeBurn, map, gradientMap, softLight, metal);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Decodes five resources per call, so building the full list through
     * getNormalGPUImageFilterList decodes every one of these drawables each time.
     */
    private static GPUImageFilter createBrannanBlendFilter(Context context, Class<? extends InSixInputFilter> filterClass) {
        InSixInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap process = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_process);
            Bitmap blowout = BitmapFactory.decodeResource(context.getResources(), R.drawable.sdk_brannan_blowout);
            Bitmap contrast = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_contrast);
            Bitmap luma = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_luma);
            Bitmap screen = BitmapFactory.decodeResource(context.getResources(), R.drawable.brannan_screen);
            filter.setBitmap(process, blowout, contrast, luma, screen);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    private static GPUImageFilter createSutroBlendFilter(Context context, Class<? extends InSixInputFilter> filterClass) {
        InSixInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap vm = BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map);
            Bitmap metal = BitmapFactory.decodeResource(context.getResources(), R.drawable.sutro_metal);
            Bitmap softLight = BitmapFactory.decodeResource(context.getResources(), R.drawable.soft_light);
            Bitmap edgeBurn = BitmapFactory.decodeResource(context.getResources(), R.drawable.sutro_edge_burn);
            Bitmap curves = BitmapFactory.decodeResource(context.getResources(), R.drawable.sutro_curves);
            filter.setBitmap(vm, metal, softLight, edgeBurn, curves);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    private static GPUImageFilter createToasterBlendFilter(Context context, Class<? extends InSixInputFilter> filterClass) {
        InSixInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap metal = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_metal);
            Bitmap softLight = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_soft_light);
            Bitmap curves = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_curves);
            Bitmap om = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_overlay_map_warm);
            Bitmap cs = BitmapFactory.decodeResource(context.getResources(), R.drawable.toaster_color_shift);
            filter.setBitmap(metal, softLight, curves, om, cs);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * The shared vignette_map goes in third position here, unlike its first position in the Sutro
     * factory.
     */
    private static GPUImageFilter createEarlybirdBlendFilter(Context context, Class<? extends InSixInputFilter> filterClass) {
        InSixInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap curves = BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybird_curves);
            Bitmap oe = BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybird_overlay_map);
            Bitmap vm = BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map);
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybird_blowout);
            Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.earlybird_map);
            filter.setBitmap(curves, oe, vm, bm, map);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    private static GPUImageFilter createHudsonBlendFilter(Context context, Class<? extends InFourInputFilter> filterClass) {
        InFourInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap bb = BitmapFactory.decodeResource(context.getResources(), R.drawable.hudson_background);
            Bitmap om = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_map);
            Bitmap hm = BitmapFactory.decodeResource(context.getResources(), R.drawable.hudson_map);
            filter.setBitmap(bb, om, hm);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Uses the same background and overlay resources as Amaro, with rise_map as the third input.
     */
    private static GPUImageFilter createRiseBlendFilter(Context context, Class<? extends InFourInputFilter> filterClass) {
        InFourInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            Bitmap bb = BitmapFactory.decodeResource(context.getResources(), R.drawable.sdk_blackboard_1024);
            Bitmap om = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_map);
            Bitmap hm = BitmapFactory.decodeResource(context.getResources(), R.drawable.rise_map);
            filter.setBitmap(bb, om, hm);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * Holds at most one adjuster at a time, bound to the filter last passed to setFilter. Calling
     * adjust before any setFilter does nothing, because adjuster starts as null.
     */
    public static class FilterAdjuster {
        private Adjuster<? extends GPUImageFilter> adjuster;

        /**
         * The first instanceof test that matches wins. If one of these filter classes extended
         * another, the earlier branch would take it, so the order of the tests matters.
         */
        private void initAdjuster(GPUImageFilter filter) {
            if (filter instanceof In1977Filter) {
                // Each adjuster is an inner instance created from this FilterAdjuster; filter()
                // returns the adjuster itself, so creation, binding and assignment happen in one
                // expression.
                adjuster = new In1977Adjuster().filter(filter);
            } else if (filter instanceof InXproIIFilter) {
                adjuster = new InXproIIAdjuster().filter(filter);
            } else if (filter instanceof InInkwellFilter) {
                adjuster = new InInkwellAdjuster().filter(filter);
            } else if (filter instanceof InBrannanFilter) {
                adjuster = new InBrannanAdjuster().filter(filter);
            } else if (filter instanceof InToasterFilter) {
                adjuster = new InToasterAdjuster().filter(filter);
            } else if (filter instanceof InEarlybirdFilter) {
                adjuster = new InEarlybirdAdjuster().filter(filter);
            } else if (filter instanceof InSierraFilter) {
                adjuster = new InSierraAdjuster().filter(filter);
            } else if (filter instanceof InAmaroFilter) {
                adjuster = new InAmaroAdjuster().filter(filter);
            } else if (filter instanceof InRiseFilter) {
                adjuster = new InRiseAdjuster().filter(filter);
            } else if(filter instanceof GPUImageContrastFilter) {
                // GPUImageContrastFilter is the only library filter with an adjuster here, and it
                // is driven through setContrast instead of setMix.
                adjuster = new InContrastAdjuster().filter(filter);
            } else {
                // Clearing the field matters when FilterAdjuster is reused: without it, an
                // adjuster bound to the previous filter would keep responding to adjust calls
                // after switching to an unsupported filter.
                this.adjuster = null;
            }
        }

        public void setFilter(final GPUImageFilter filter) {
            initAdjuster(filter);
        }

        /**
         * Lets callers hide or disable the strength control when the current filter has no
         * adjuster.
         */
        public boolean canAdjust() {
            return adjuster != null;
        }

        /**
         * The percentage is not clamped; it goes straight into range, so values outside 0–100
         * extrapolate beyond the start and end bounds.
         */
        public void adjust(final int percentage) {
            if (adjuster != null) {
                adjuster.adjust(percentage);
            }
        }

        /**
         * Generic base that stores the typed filter and offers linear interpolation helpers for
         * subclasses.
         */
        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            /**
             * The unchecked cast only holds because initAdjuster pairs each adjuster with a
             * filter that passed the matching instanceof test. Any other pairing fails with
             * ClassCastException when getFilter's result is used as T.
             */
            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                this.filter = (T) filter;
                // Returning this lets initAdjuster create, bind and assign an adjuster in a single
                // expression.
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);

            /**
             * Linear map from percentage to a float: start at 0 and end at 100. For example, 50
             * with start 1.0 and end 1.6 gives 0.6 * 50 / 100 + 1.0 = 1.3, and 150 gives 1.9.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            /**
             * Integer variant: the division truncates toward zero, so 55 percent of 0..10 gives
             * 550 / 100 = 5 rather than 5.5. A large span times the percentage can overflow int.
             */
            protected int range(final int percentage, final int start, final int end) {
                return (end - start) * percentage / 100 + start;
            }
        }

        /**
         * Every blend adjuster maps 0 percent to mix 0.0 and 100 to mix 1.0, so 30 percent sets
         * mix to 0.3.
         */
        private class InRiseAdjuster extends Adjuster<InRiseFilter> {

            @Override
            public void adjust(int percentage) {
                // getFilter() is null if filter() was never called on this adjuster; initAdjuster
                // always calls it before storing the adjuster.
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InAmaroAdjuster extends Adjuster<InAmaroFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InSierraAdjuster extends Adjuster<InSierraFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class In1977Adjuster extends Adjuster<In1977Filter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InXproIIAdjuster extends Adjuster<InXproIIFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InInkwellAdjuster extends Adjuster<InInkwellFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InEarlybirdAdjuster extends Adjuster<InEarlybirdFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InBrannanAdjuster extends Adjuster<InBrannanFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        private class InToasterAdjuster extends Adjuster<InToasterFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Contrast runs from 1.0 at 0 percent up to 1.6 at 100 percent, so the slider only ever
         * raises contrast; 25 percent gives 0.6 * 25 / 100 + 1.0 = 1.15.
         */
        private class InContrastAdjuster extends Adjuster<GPUImageContrastFilter> {

            @Override
            public void adjust(int percentage) {
                getFilter().setContrast(range(percentage, 1.0f, 1.6f));
            }
        }

    }

    /**
     * Ordinals double as list indices in getNormalGPUImageFilterList, so reordering constants
     * reorders the filters and changes which filter each index produces. The trailing comments
     * record each constant's ordinal.
     */
    public enum FilterType {
        BLEND_AMARO, //0
        BLEND_RISE, //1
        BLEND_SIERRA, //2
        BLEND_EARLYBIRD, //3
        BLEND_TOASTER, //4
        BLEND_BRANNAN, //5
        BLEND_INKWELL, //6
        BLEND_1977, //7
        BLEND_XPROII, //8
        ;

        public static FilterCategoryRange getNormalFilterRange() {
            // -1 marks the none filter and 8 is the ordinal of BLEND_XPROII, the last constant.
            // The count 10 equals 8 - (-1) + 1, one for none plus the nine types. A new object is
            // returned on each call, so changing its fields does not affect later calls.
            return new FilterCategoryRange(-1, 8, 10);
        }

    }

    /**
     * A plain holder with public mutable fields. Nothing keeps mCount in line with the bounds; it
     * is whatever the constructor received.
     */
    public static class FilterCategoryRange {
        public int mBeginIndex; // inclusive
        public int mEndIndex; // inclusive
        /**
         * Stored as given rather than computed from the bounds, so a caller adding a filter type
         * must update it alongside mEndIndex.
         */
        public int mCount;

        public FilterCategoryRange(int beginIndex, int endIndex, int filterNum) {
            mBeginIndex = beginIndex;
            mEndIndex = endIndex;
            mCount = filterNum;
        }
    }

}
