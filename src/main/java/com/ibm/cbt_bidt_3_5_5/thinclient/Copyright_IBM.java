/*
 * Empty marker interface: it declares no members, so implementing it adds no behaviour.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

public interface Copyright_IBM {
}
