/*
 * Tests the transactional collections XList, XSet and XMap inside procedures run through
 * Proc.call. Changes are seen inside their transaction and published only on commit. A bean value
 * belongs to one record at a time, and iterators stage removals and detect other changes. All
 * tests share one xdb instance on temporary storage, stopped after the class.
 */
package xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xdb.Proc.call;

import java.nio.file.Path;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xbean.Item;
import xbean.Role;
import xdb.collection.Utils;
import xdb.collection.XList;
import xdb.collection.XMap;
import xdb.collection.XSet;

class CollectionTest {
    @TempDir
    static Path dbHome;

    private static final xtable.Role roles = xtable.Role.getTable();

    @BeforeAll
    static void start() throws Exception {
        TestXdb.start(TestXdb.conf(TestXdb.bdb(dbHome)));
    }

    @AfterAll
    static void stop() {
        Xdb.getInstance().stop();
    }

    /**
     * The role's list, set and bean map, and a detached map of plain values: a rolled-back change
     * is seen inside its transaction only, a committed one by everyone.
     */
    @Test
    void collectionsPublishStagedChangesOnlyOnCommit() {
        // This map belongs to no record, yet the test expects its put to be undone on rollback
        // just like the record's collections.
        XMap<Integer, String> plain = Utils.newBeanMap(false);
        assertTrue(call(() -> {
            roles.insert(1, new Role());
            return true;
        }));
        // The state seen inside the transaction on both passes: one score, one title, one item and
        // the detached map entry.
        String changed = "Role{name=, scores={7}, titles={t}, items={1=Item{count=0}}} {1=v}";
        // The first pass returns false so the procedure rolls back; the second returns true and
        // commits.
        for (boolean commit : new boolean[] {false, true}) {
            String[] seen = new String[1];
            assertEquals(commit, call(() -> {
                Role r = roles.get(1);
                r.getScores().add(7);
                r.getTitles().add("t");
                r.getItems().put(1, new Item());
                plain.put(1, "v");
                // Captured inside the transaction, because after a rollback these changes are no
                // longer visible.
                seen[0] = r + " " + plain;
                return commit;
            }));
            assertEquals(changed, seen[0]);
            // After rollback, both the record and the detached map read empty again; after commit,
            // they match the staged state.
            assertEquals(commit ? changed : "Role{name=, scores={}, titles={}, items={}} {}",
                    roles.select(1) + " " + plain);
        }
    }

    @Test
    void beanValueMovesToAnotherRecordOnlyAfterDetach() {
        Item item = new Item();
        assertTrue(call(() -> {
            // put before the role has a record: inserting the role passes its root down
            Role a = new Role();
            a.getItems().put(1, item);
            roles.insert(11, a);
            roles.insert(12, new Role());
            return true;
        }));
        // item still belongs to role 11, so putting it into role 12 makes call return false even
        // though the lambda returns true.
        assertFalse(call(() -> {
            roles.get(12).getItems().put(1, item);
            return true;
        }));
        // Removing the item from role 11 first detaches it, so role 12 can take it in the same
        // transaction.
        assertTrue(call(() -> {
            roles.get(11).getItems().remove(1);
            roles.get(12).getItems().put(1, item);
            return true;
        }));
        assertTrue(call(() -> {
            // clear detaches the item just as remove does, so it can go back to role 11.
            roles.get(12).getItems().clear();
            roles.get(11).getItems().put(1, item);
            return true;
        }));
        assertFalse(call(() -> {
            // The item belongs to role 11 again, so a second key in role 12 is refused, as on the
            // earlier attempt.
            roles.get(12).getItems().put(2, item);
            return true;
        }));
    }

    @Test
    void iteratorsStageRemovalsAndFailAfterOtherChanges() {
        XSet<String> set = Utils.newBeanSet();
        XMap<Integer, String> map = Utils.newBeanMap(false);
        XList<String> list = Utils.newBeanList(false);
        assertTrue(call(() -> {
            list.addAll(List.of("a", "b", "c"));
            Iterator<String> listIt = list.iterator();
            listIt.next();
            listIt.next();
            listIt.remove();
            // A second remove without an intervening next throws IllegalStateException, as the
            // java.util.Iterator contract requires.
            assertThrows(IllegalStateException.class, listIt::remove);
            assertEquals(List.of("a", "c"), List.copyOf(list));

            set.addAll(List.of("a", "b", "c"));
            map.putAll(Map.of(1, "a", 2, "b", 3, "c"));
            for (Iterator<String> it = set.iterator(); it.hasNext(); ) {
                if (!it.next().equals("b"))
                    it.remove();
            }
            // removeIf on the values view removes the whole entries, leaving only key 2.
            map.values().removeIf(v -> !v.equals("b"));
            assertEquals(Set.of("b"), Set.copyOf(set));
            assertEquals(Map.of(2, "b"), Map.copyOf(map));

            Iterator<String> setIt = set.iterator();
            Iterator<Integer> mapIt = map.keySet().iterator();
            set.add("d");
            map.put(4, "d");
            // Adding after the iterators were created makes their next throw
            // ConcurrentModificationException, both for the set and for the map's key view.
            assertThrows(ConcurrentModificationException.class, setIt::next);
            assertThrows(ConcurrentModificationException.class, mapIt::next);
            return true;
        }));
        // After commit, the staged removals and the added "d" are all visible outside the
        // transaction.
        assertEquals(Set.of("b", "d"), Set.copyOf(set));
        assertEquals(Map.of(2, "b", 4, "d"), Map.copyOf(map));
    }
}
