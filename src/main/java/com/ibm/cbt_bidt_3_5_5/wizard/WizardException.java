package com.ibm.cbt_bidt_3_5_5.wizard;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 * A dialog step was not completed; 30001 means the user cancelled it.
 */
public class WizardException extends CbtException {

    public WizardException(int code) {
        super(code);
    }
}
