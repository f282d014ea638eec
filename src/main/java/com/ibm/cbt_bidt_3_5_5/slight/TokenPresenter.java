package com.ibm.cbt_bidt_3_5_5.slight;

/**
 * Marks a class that presents the tokens of one provider type.
 */
public interface TokenPresenter {
}
