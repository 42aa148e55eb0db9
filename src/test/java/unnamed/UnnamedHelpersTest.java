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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
    assertEquals(Arrays.asList("a", null, "c"), Arrays.asList(map.keySet().toArray(new String[0])));
    assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(map.values().toArray(new Integer[0])));
    assertTrue(map.entrySet().contains(new AbstractMap.SimpleEntry<>(null, 2)));
    assertFalse(map.entrySet().contains(new AbstractMap.SimpleEntry<>("a", 2)));

    Integer[] values = {9, 9, 9, 9, 9};
    map.remove("c");
    assertArrayEquals(new Integer[] {1, 2, null, 9, 9}, map.values().toArray(values));

    map.keySet().remove(null);
    map.values().remove(1);
    assertTrue(map.isEmpty());
    map.put("x", 1);
    assertTrue(map.keySet().equals(new HashSet<>(Arrays.asList("x"))));
    assertFalse(map.keySet().equals(new HashSet<>(Arrays.asList("y"))));
    map.keySet().clear();
    assertEquals(0, map.size);
  }

  @Test
  public void setViewsFindNullAndRemove() {
    CompactSet<String> set = new CompactSet<>();
    assertTrue(set.add("a"));
    assertTrue(set.add(null));
    assertFalse(set.add("a"));
    assertTrue(set.contains(null));
    assertTrue(set.equals(new HashSet<>(Arrays.asList("a", null))));
    Set<String> other = new HashSet<>(Arrays.asList("a", "b"));
    assertFalse(set.equals(other));
    set.remove("a");
    assertArrayEquals(new Object[] {null}, set.toArray());
  }

  @Test
  public void animationEndAppliesThePendingStateUnlessCancelled() {
    AnimatedView view = new AnimatedView();
    AnimationEndListener listener = new AnimationEndListener(view);
    listener.pendingState = 3;
    view.animation = "running";
    listener.onAnimationStart();
    listener.onAnimationCancel();
    listener.onAnimationEnd();
    assertEquals("running", view.animation);
    assertEquals(0, view.state);

    listener.onAnimationStart();
    listener.onAnimationEnd();
    assertNull(view.animation);
    assertEquals(3, view.state);
  }

  @Test
  public void emojiFlagFromAttributesTurnsTheFilterOffAndOn() {
    EmojiCompat.init(new EmojiCompat.Config(callback -> { }) { });
    TextView textView = new TextView(RuntimeEnvironment.getApplication());
    TextViewEmojiHelper helper = new TextViewEmojiHelper(textView);
    helper.loadAttributes(Robolectric.buildAttributeSet()
        .addAttribute(androidx.appcompat.R.attr.emojiCompatEnabled, "false").build(), 0);
    assertEquals(0, emojiFilters(helper.getFilters(new InputFilter[0])));
    helper.loadAttributes(Robolectric.buildAttributeSet().build(), 0);
    assertEquals(1, emojiFilters(helper.getFilters(new InputFilter[0])));
  }

  private static int emojiFilters(InputFilter[] filters) {
    return (int) Arrays.stream(filters).filter(f -> f.getClass().getName().startsWith("androidx.emoji2")).count();
  }
}
