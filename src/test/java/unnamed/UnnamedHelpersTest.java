/*
 * Tests small helpers under Robolectric. CompactMap and CompactSet must accept null keys and
 * elements, keep insertion order, and let their views write back to the backing store.
 * AnimationEndListener must apply its pending state only when the run was not cancelled.
 * TextViewEmojiHelper must drop and restore its emoji input filter according to the
 * emojiCompatEnabled attribute.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import org.robolectric.RuntimeEnvironment;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnnamedHelpersTest {
  @Test
  public void mapViewsReadWriteThroughTheMap() {
    CompactMap<String, Integer> map = new CompactMap<>();
    map.put("a", 1);
    map.put(null, 2);
    map.put("c", 3);
    // The list comparisons rely on keys and values coming back in insertion order, with the null
    // key still in its place.
    assertEquals(Arrays.asList("a", null, "c"), new ArrayList<>(map.keySet()));
    assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(map.values()));
    assertTrue(map.entrySet().contains(new AbstractMap.SimpleEntry<>(null, 2)));
    assertFalse(map.entrySet().contains(new AbstractMap.SimpleEntry<>("a", 2)));

    // Removing through keySet must remove the mapping from the map itself, leaving "a" and "c" in
    // order.
    map.keySet().remove(null);
    assertEquals(Integer.valueOf(3), map.get("c"));
    Integer[] values = {9, 9, 9, 9, 9};
    // The five-slot array is larger than the two values, so toArray fills in 1 and 3, writes null
    // at index 2 as the Collection contract asks, and leaves the last two 9s.
    assertArrayEquals(new Integer[] {1, 3, null, 9, 9}, map.values().toArray(values));
    assertTrue(map.keySet().equals(new HashSet<>(Arrays.asList("a", "c"))));
    assertFalse(map.keySet().equals(new HashSet<>(Arrays.asList("a", "b"))));
    // With the boxed Integer 1 this is Collection.remove(Object), which drops the entry for "a".
    map.values().remove(1);
    // Comparing against a JDK map checks that CompactMap follows Map equality.
    assertEquals(Collections.singletonMap("c", 3), map);
    map.entrySet().clear();
    assertTrue(map.isEmpty());
  }

  @Test
  public void setViewsFindNullAndRemove() {
    CompactSet<String> set = new CompactSet<>();
    assertTrue(set.add("a"));
    assertTrue(set.add(null));
    assertTrue(set.add("b"));
    assertFalse(set.add("a"));
    assertTrue(set.contains(null));
    // Removing null from the middle must keep the order of the rest, as the array below shows.
    set.remove(null);
    assertArrayEquals(new Object[] {"a", "b"}, set.toArray());
    assertTrue(set.equals(new HashSet<>(Arrays.asList("a", "b"))));
    assertFalse(set.equals(new HashSet<>(Arrays.asList("a", "c"))));
  }

  @Test
  public void animationEndAppliesThePendingStateUnlessCancelled() {
    AnimatedView view = new AnimatedView();
    AnimationEndListener listener = new AnimationEndListener(view);
    listener.pendingState = 3;
    view.animation = "running";
    listener.onAnimationStart();
    // A cancel between start and end must make end leave both the animation and the state
    // untouched.
    listener.onAnimationCancel();
    listener.onAnimationEnd();
    assertEquals("running", view.animation);
    assertEquals(0, view.state);

    // A fresh start with no cancel lets end clear the animation and apply the pending state 3.
    listener.onAnimationStart();
    listener.onAnimationEnd();
    assertNull(view.animation);
    assertEquals(3, view.state);
  }

  @Test
  public void emojiFlagFromAttributesTurnsTheFilterOffAndOn() {
    // EmojiCompat is initialised with a loader whose callback is never called, so no emoji data is
    // loaded.
    EmojiCompat.init(new EmojiCompat.Config(callback -> { }) { });
    TextView textView = new TextView(RuntimeEnvironment.getApplication());
    TextViewEmojiHelper helper = new TextViewEmojiHelper(textView);
    helper.loadAttributes(Robolectric.buildAttributeSet()
        .addAttribute(androidx.appcompat.R.attr.emojiCompatEnabled, "false").build(), 0);
    assertEquals(0, emojiFilters(helper.getFilters(new InputFilter[0])));
    // An attribute set without emojiCompatEnabled brings the filter back, so the default is on.
    helper.loadAttributes(Robolectric.buildAttributeSet().build(), 0);
    assertEquals(1, emojiFilters(helper.getFilters(new InputFilter[0])));
  }

  /**
   * Matches by package prefix, so any emoji2 filter class is counted.
   */
  private static int emojiFilters(InputFilter[] filters) {
    return (int) Arrays.stream(filters).filter(f -> f.getClass().getName().startsWith("androidx.emoji2")).count();
  }
}
