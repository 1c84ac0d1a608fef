package com.ixnera.idai.pa.weight.banner;

/**
 * create and return a Holder
 *
 */
public interface CBViewHolderCreator<Holder> {
    /**
     * Supplies a Holder; the type parameter is the holder type returned.
     */
    Holder createHolder();
}
