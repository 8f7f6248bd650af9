/*
 * Holds one public record id string and has no behavior.
 */
package com.valtaria.emdr;

class responseData {
    public String emdrRecordId;

}
