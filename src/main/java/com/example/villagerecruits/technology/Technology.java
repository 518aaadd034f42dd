package com.example.villagerecruits.technology;

/** What a faction can research. */
public enum Technology {
    /**
     * Without it a faction gets no tanks: the tests expect no build and the refusal "not
     * researched".
     */
    BATTLE_TANKS
}
