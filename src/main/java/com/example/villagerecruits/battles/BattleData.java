package com.example.villagerecruits.battles;

import java.util.ArrayList;
import java.util.List;

/** The field battles being fought now. */
public final class BattleData {

    /**
     * Static, so it lasts as long as the class; the tests clear it before each case.
     */
    public static final List<Battle> ACTIVE = new ArrayList<>();

    private BattleData() {}
}
