/**
 * Holds one public table of int ids, hintTextIds, whose entries include runs of zeros, one -1 and
 * several repeated values.
 */
public final class Constants {

    public static final int[] hintTextIds = new int[] {
        137, 138, 139, 142, 203, 143, 204, 144, 145, 146, 140, 141, 
        165, 203, 166, 167, 168, 169, 204, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 91, 203, 92, 93, 97, 98, 99, 95, 
        96, -1, 100, 101, 102, 103, 152, 153, 155, 156, 157, 158, 14, 15, 
        154, 0, 94, 170
    };
}
