/*
 * Three mutable static flags; toNodeQuestion equals FiledValue.node's "NODE".
 */
package com.valtaria.emdr.constant;

public class JumpPageFlag {
    public  static String toNodeQuestion="NODE";
    public  static String toUpdateWorryLevel="COGNITION";

    public  static String toFeelRecord="FEEL";
}
