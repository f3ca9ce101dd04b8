/*
 * Maps the app's data binding layouts to their binding classes in two steps: a resource layout id
 * is first turned into a small local index through INTERNAL_LAYOUT_ID_LOOKUP, then a switch on
 * that index checks the root view's tag and builds the matching binding. getLayoutId goes the
 * other way, from a tag string to the resource id, through InnerLayoutIdLookup, and
 * convertBrIdToString turns a variable index into its name through InnerBrLookup. All three tables
 * are static and filled once, so the layout table and the tag table must list the same layouts
 * under the same names. collectDependencies returns the base-adapters library's mapper as this
 * mapper's single dependency.
 */
package com.liulishuo.sprout;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.liulishuo.sprout.databinding.DialogHomeLoadingBindingImpl;
import com.liulishuo.sprout.databinding.FragmentCourseGuideBindingImpl;
import com.liulishuo.sprout.databinding.FragmentHistoryCourseBindingImpl;
import com.liulishuo.sprout.databinding.FragmentHistoryCourseAixBindingImpl;
import com.liulishuo.sprout.databinding.FragmentHistoryCoursePhonicsBindingImpl;
import com.liulishuo.sprout.databinding.FragmentHomeContentBindingImpl;
import com.liulishuo.sprout.databinding.FragmentTodayCourseBindingImpl;
import com.liulishuo.sprout.databinding.ItemLearnedAixClassBindingImpl;
import com.liulishuo.sprout.databinding.ItemLearnedAixUnitBindingImpl;
import com.liulishuo.sprout.databinding.ItemLearnedPhonicsEpisodeBindingImpl;
import com.liulishuo.sprout.databinding.ItemLearnedPhonicsMilestoneBindingImpl;
import com.liulishuo.sprout.databinding.ItemLearnedPhonicsSessionBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseMainBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseMainFinishBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseMainTrainingBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseMainTrainingChildBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseSecondaryBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseSecondaryFinishBindingImpl;
import com.liulishuo.sprout.databinding.ItemTodayCourseUnSupportBindingImpl;
import java.lang.IllegalArgumentException;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.RuntimeException;
import java.lang.String;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's data binding mapper, as the Android build generates it (the tree lacked it). It maps
 * each data binding layout to its binding implementation; the layout's root view carries the tag
 * "layout/<name>_0", which is checked before binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1, not 0, because SparseIntArray.get returns 0 for a missing key; 0
   * therefore means "not one of these layouts", and the > 0 test in getDataBinder depends on it.
   */
  private static final int LAYOUT_DIALOGHOMELOADING = 1;

  private static final int LAYOUT_FRAGMENTCOURSEGUIDE = 2;

  private static final int LAYOUT_FRAGMENTHISTORYCOURSE = 3;

  private static final int LAYOUT_FRAGMENTHISTORYCOURSEAIX = 4;

  private static final int LAYOUT_FRAGMENTHISTORYCOURSEPHONICS = 5;

  private static final int LAYOUT_FRAGMENTHOMECONTENT = 6;

  private static final int LAYOUT_FRAGMENTTODAYCOURSE = 7;

  private static final int LAYOUT_ITEMLEARNEDAIXCLASS = 8;

  private static final int LAYOUT_ITEMLEARNEDAIXUNIT = 9;

  private static final int LAYOUT_ITEMLEARNEDPHONICSEPISODE = 10;

  private static final int LAYOUT_ITEMLEARNEDPHONICSMILESTONE = 11;

  private static final int LAYOUT_ITEMLEARNEDPHONICSSESSION = 12;

  private static final int LAYOUT_ITEMTODAYCOURSEMAIN = 13;

  private static final int LAYOUT_ITEMTODAYCOURSEMAINFINISH = 14;

  private static final int LAYOUT_ITEMTODAYCOURSEMAINTRAINING = 15;

  private static final int LAYOUT_ITEMTODAYCOURSEMAINTRAININGCHILD = 16;

  private static final int LAYOUT_ITEMTODAYCOURSESECONDARY = 17;

  private static final int LAYOUT_ITEMTODAYCOURSESECONDARYFINISH = 18;

  private static final int LAYOUT_ITEMTODAYCOURSEUNSUPPORT = 19;

  /**
   * Keys are R.layout ids and values the local indices above; the capacity of 19 matches the
   * nineteen puts below. Adding a layout takes a new constant, a put here, a case in the switch of
   * getDataBinder and a tag entry in InnerLayoutIdLookup, or one of the lookups misses it.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(19);

  static {
    // For example, dialog_home_loading's resource id maps to 1, which selects the first case of
    // the switch.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.dialog_home_loading, LAYOUT_DIALOGHOMELOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.fragment_course_guide, LAYOUT_FRAGMENTCOURSEGUIDE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.fragment_history_course, LAYOUT_FRAGMENTHISTORYCOURSE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.fragment_history_course_aix, LAYOUT_FRAGMENTHISTORYCOURSEAIX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.fragment_history_course_phonics, LAYOUT_FRAGMENTHISTORYCOURSEPHONICS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.fragment_home_content, LAYOUT_FRAGMENTHOMECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.fragment_today_course, LAYOUT_FRAGMENTTODAYCOURSE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_learned_aix_class, LAYOUT_ITEMLEARNEDAIXCLASS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_learned_aix_unit, LAYOUT_ITEMLEARNEDAIXUNIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_learned_phonics_episode, LAYOUT_ITEMLEARNEDPHONICSEPISODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_learned_phonics_milestone, LAYOUT_ITEMLEARNEDPHONICSMILESTONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_learned_phonics_session, LAYOUT_ITEMLEARNEDPHONICSSESSION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_main, LAYOUT_ITEMTODAYCOURSEMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_main_finish, LAYOUT_ITEMTODAYCOURSEMAINFINISH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_main_training, LAYOUT_ITEMTODAYCOURSEMAINTRAINING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_main_training_child, LAYOUT_ITEMTODAYCOURSEMAINTRAININGCHILD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_secondary, LAYOUT_ITEMTODAYCOURSESECONDARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_secondary_finish, LAYOUT_ITEMTODAYCOURSESECONDARYFINISH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.liulishuo.sprout.R.layout.item_today_course_un_support, LAYOUT_ITEMTODAYCOURSEUNSUPPORT);
  }

  /**
   * Builds the binding for a single root view. A layout id not in the table gives null. A known id
   * needs the view's tag to equal exactly "layout/<name>_0". Trace: a view inflated from
   * fragment_home_content with tag "layout/fragment_home_content_0" gives index 6, the tag
   * matches, and a FragmentHomeContentBindingImpl over that view is returned.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Any id absent from the table, such as one that only the dependency mapper knows, yields 0
    // here.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A missing tag on a known layout throws instead of returning null, so a root view that lost
      // its tag fails at binding time rather than leaving the caller without a binding.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag with equals on a literal, so a tag from another layout or with
      // another suffix than _0 throws IllegalArgumentException naming the expected layout and the
      // tag received.
      switch(localizedLayoutId) {
        case  LAYOUT_DIALOGHOMELOADING: {
          if ("layout/dialog_home_loading_0".equals(tag)) {
            return new DialogHomeLoadingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_home_loading is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCOURSEGUIDE: {
          if ("layout/fragment_course_guide_0".equals(tag)) {
            return new FragmentCourseGuideBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_course_guide is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHISTORYCOURSE: {
          if ("layout/fragment_history_course_0".equals(tag)) {
            return new FragmentHistoryCourseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_history_course is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHISTORYCOURSEAIX: {
          if ("layout/fragment_history_course_aix_0".equals(tag)) {
            return new FragmentHistoryCourseAixBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_history_course_aix is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHISTORYCOURSEPHONICS: {
          if ("layout/fragment_history_course_phonics_0".equals(tag)) {
            return new FragmentHistoryCoursePhonicsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_history_course_phonics is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMECONTENT: {
          if ("layout/fragment_home_content_0".equals(tag)) {
            return new FragmentHomeContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTODAYCOURSE: {
          if ("layout/fragment_today_course_0".equals(tag)) {
            return new FragmentTodayCourseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_today_course is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLEARNEDAIXCLASS: {
          if ("layout/item_learned_aix_class_0".equals(tag)) {
            return new ItemLearnedAixClassBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_learned_aix_class is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLEARNEDAIXUNIT: {
          if ("layout/item_learned_aix_unit_0".equals(tag)) {
            return new ItemLearnedAixUnitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_learned_aix_unit is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLEARNEDPHONICSEPISODE: {
          if ("layout/item_learned_phonics_episode_0".equals(tag)) {
            return new ItemLearnedPhonicsEpisodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_learned_phonics_episode is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLEARNEDPHONICSMILESTONE: {
          if ("layout/item_learned_phonics_milestone_0".equals(tag)) {
            return new ItemLearnedPhonicsMilestoneBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_learned_phonics_milestone is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLEARNEDPHONICSSESSION: {
          if ("layout/item_learned_phonics_session_0".equals(tag)) {
            return new ItemLearnedPhonicsSessionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_learned_phonics_session is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSEMAIN: {
          if ("layout/item_today_course_main_0".equals(tag)) {
            return new ItemTodayCourseMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSEMAINFINISH: {
          if ("layout/item_today_course_main_finish_0".equals(tag)) {
            return new ItemTodayCourseMainFinishBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_main_finish is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSEMAINTRAINING: {
          if ("layout/item_today_course_main_training_0".equals(tag)) {
            return new ItemTodayCourseMainTrainingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_main_training is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSEMAINTRAININGCHILD: {
          if ("layout/item_today_course_main_training_child_0".equals(tag)) {
            return new ItemTodayCourseMainTrainingChildBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_main_training_child is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSESECONDARY: {
          if ("layout/item_today_course_secondary_0".equals(tag)) {
            return new ItemTodayCourseSecondaryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_secondary is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSESECONDARYFINISH: {
          if ("layout/item_today_course_secondary_finish_0".equals(tag)) {
            return new ItemTodayCourseSecondaryFinishBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_secondary_finish is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTODAYCOURSEUNSUPPORT: {
          if ("layout/item_today_course_un_support_0".equals(tag)) {
            return new ItemTodayCourseUnSupportBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_today_course_un_support is invalid. Received: " + tag);
        }
      }
    }
    // Every index the table can produce has a case above that returns or throws, so this line is
    // reached only for a layout id absent from the table.
    return null;
  }

  /**
   * Variant for a layout inflated into several root views. A null or empty array gives null before
   * any lookup, and only the first view's tag is checked. The switch has no cases, so for a known
   * layout with a tagged first view the result is still null, while a null tag on that first view
   * still throws.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as the single-view method: 0 for an id absent from the table, skipping the tag
    // check entirely.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Resolves a root view's tag to its resource layout id. A null tag and a tag not in the table
   * both give 0 rather than an exception. For example, "layout/item_today_course_main_0" gives
   * R.layout.item_today_course_main, while "layout/item_today_course_main_1" gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The Integer is checked for null before unboxing, since unboxing a null Integer would throw
    // NullPointerException; HashMap.get returns null for any tag not put below.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a variable's local index into its name; SparseArray.get returns null for a key it lacks,
   * so any index other than 0, 1 or 2 gives null. For example, 2 gives "viewModel".
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * A new list with a new base-adapters mapper is built on each call; the capacity of 1 matches
   * the single entry added.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Index-to-name table for the bindable variables; only indices 0 to 2 are filled. As a nested
   * class it is initialized when first used, on the first call to convertBrIdToString.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "controller");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * Tag-to-layout-id table used by getLayoutId. Its keys are the same literal tags the switch in
   * getDataBinder compares, and its nineteen entries mirror INTERNAL_LAYOUT_ID_LOOKUP, so a layout
   * must be added to both or one direction of the lookup misses it. As a nested class it is
   * initialized only on first access.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(19);

    static {
      // Each value is the R.layout id that INTERNAL_LAYOUT_ID_LOOKUP maps back to a local index,
      // so getLayoutId followed by getDataBinder with a view bearing the same tag round-trips to
      // that layout's binding.
      sKeys.put("layout/dialog_home_loading_0", com.liulishuo.sprout.R.layout.dialog_home_loading);
      sKeys.put("layout/fragment_course_guide_0", com.liulishuo.sprout.R.layout.fragment_course_guide);
      sKeys.put("layout/fragment_history_course_0", com.liulishuo.sprout.R.layout.fragment_history_course);
      sKeys.put("layout/fragment_history_course_aix_0", com.liulishuo.sprout.R.layout.fragment_history_course_aix);
      sKeys.put("layout/fragment_history_course_phonics_0", com.liulishuo.sprout.R.layout.fragment_history_course_phonics);
      sKeys.put("layout/fragment_home_content_0", com.liulishuo.sprout.R.layout.fragment_home_content);
      sKeys.put("layout/fragment_today_course_0", com.liulishuo.sprout.R.layout.fragment_today_course);
      sKeys.put("layout/item_learned_aix_class_0", com.liulishuo.sprout.R.layout.item_learned_aix_class);
      sKeys.put("layout/item_learned_aix_unit_0", com.liulishuo.sprout.R.layout.item_learned_aix_unit);
      sKeys.put("layout/item_learned_phonics_episode_0", com.liulishuo.sprout.R.layout.item_learned_phonics_episode);
      sKeys.put("layout/item_learned_phonics_milestone_0", com.liulishuo.sprout.R.layout.item_learned_phonics_milestone);
      sKeys.put("layout/item_learned_phonics_session_0", com.liulishuo.sprout.R.layout.item_learned_phonics_session);
      sKeys.put("layout/item_today_course_main_0", com.liulishuo.sprout.R.layout.item_today_course_main);
      sKeys.put("layout/item_today_course_main_finish_0", com.liulishuo.sprout.R.layout.item_today_course_main_finish);
      sKeys.put("layout/item_today_course_main_training_0", com.liulishuo.sprout.R.layout.item_today_course_main_training);
      sKeys.put("layout/item_today_course_main_training_child_0", com.liulishuo.sprout.R.layout.item_today_course_main_training_child);
      sKeys.put("layout/item_today_course_secondary_0", com.liulishuo.sprout.R.layout.item_today_course_secondary);
      sKeys.put("layout/item_today_course_secondary_finish_0", com.liulishuo.sprout.R.layout.item_today_course_secondary_finish);
      sKeys.put("layout/item_today_course_un_support_0", com.liulishuo.sprout.R.layout.item_today_course_un_support);
    }
  }
}
