/*
 * Tests FilterRepository directly on its database, starting from the five default filters ND2,
 * ND4, ND8, Polarizer and Yellow. Order is always read back through getAll() after each change.
 */
package com.zallavex.photocalc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The linked list of filters in tb_filters: appends, deletes with relinking, and the four moves. */
@RunWith(RobolectricTestRunner.class)
public class FilterRepositoryTest {
    private FilterRepository store;

    @Before
    public void open() {
        store = new FilterRepository(RuntimeEnvironment.getApplication());
        store.open();
    }

    private String order() {
        List<String> names = new ArrayList<>();
        for (Filter f : store.getAll()) {
            names.add(f.getName());
        }
        return String.join(" ", names);
    }

    private Filter at(int position) {
        return store.getAll().get(position);
    }

    @Test
    public void movesAtHeadMiddleAndTail() {
        String[] after = {"ND4 ND2 ND8 Polarizer Yellow", "ND2 ND8 Polarizer Yellow ND4",
                "ND4 ND2 ND8 Polarizer Yellow", "ND4 ND2 ND8 Yellow Polarizer", "ND4 ND8 ND2 Yellow Polarizer",
                "ND4 ND8 Yellow ND2 Polarizer", "ND4 ND8 Yellow Polarizer ND2", "ND8 ND4 Yellow Polarizer ND2",
                "ND8 Yellow Polarizer ND2 ND4"};
        // Each pair is a position and a move code. The expected orders show that 1 moves a filter
        // one place up, 2 one place down, 3 to the top and 4 to the bottom. The moves cover the
        // head, the tail and the places next to them.
        int[][] moves = {{0, 2}, {0, 4}, {4, 3}, {4, 1}, {2, 1}, {2, 2}, {3, 2}, {1, 3}, {1, 4}};
        for (int i = 0; i < moves.length; i++) {
            store.move(at(moves[i][0]), moves[i][1]);
            assertEquals(after[i], order());
        }
    }

    @Test
    public void insertAppendsAndDeleteRelinks() {
        store.insert(new Filter("Half", 0.5));
        assertEquals("ND2 ND4 ND8 Polarizer Yellow Half", order());
        // Positions are read from the list as it stands after each delete: ND2 at 0, then
        // Polarizer at 2, then Half at 3.
        for (int position : new int[] {0, 2, 3}) {
            Filter f = at(position);
            // delete takes the row's link as well as its id, and it returns the number of rows
            // removed.
            assertEquals(1, store.delete(f.getId(), f.getLink()));
        }
        assertEquals("ND4 ND8 Yellow", order());
        assertEquals(3, store.deleteAll());
        // An insert into the emptied table must start a new one-element list.
        store.insert(new Filter("One", 1));
        assertEquals("One", order());
    }
}
