package com.norvavo.android.session;

/**
 * The test cycle a tester reports under; an id of 0 or less means none.
 */
public class TestCycle {

    private final long id;
    private final String name;

    public TestCycle(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return id > 0;
    }
}
