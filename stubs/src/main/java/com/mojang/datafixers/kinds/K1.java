/* Stand-in for DataFixerUpper's K1: the marker of a type constructor (such as a record codec builder's Mu). */
package com.mojang.datafixers.kinds;

public interface K1 { }
