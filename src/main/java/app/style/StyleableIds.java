/*
 * Holds two kinds of fixed data: int[] tables of attribute ids (the STYLEABLE_ fields) and int
 * positions (the INDEX_ fields) into such tables. A position has meaning only against one table,
 * because the same id sits at different offsets in different tables and the same number recurs
 * under many INDEX_ names. The class has no methods, and no field links a given INDEX_ constant to
 * a given table, so whoever reads them must pick the right pair and stay in bounds. The INDEX_
 * values are compile-time constants, while the tables are allocated when the class is initialized.
 */
package app.style;

/**
 * Styleable attribute id arrays and the indices of attributes within them.
 */
public abstract class StyleableIds {
    /**
     * Each INDEX_ field is a constant variable, a static final int with a literal initializer, so
     * javac copies the number into every class that reads it. Editing a value here does not reach
     * such a class until that class is recompiled as well. Reading one of these fields also does
     * not initialize this class, so it does not cause the STYLEABLE_ arrays to be allocated.
     */
    public static final int INDEX_1 = 15;
    /**
     * 37 is a legal position only in a table with at least 38 entries. STYLEABLE_1 has 29, so
     * STYLEABLE_1[INDEX_2] would throw ArrayIndexOutOfBoundsException, while STYLEABLE_30, with 42
     * entries, returns 2130969528.
     */
    public static final int INDEX_2 = 37;
    /**
     * Worked example: STYLEABLE_1[11] is 2130968961. STYLEABLE_11 has only nine entries, positions
     * 0 to 8, so 11 is out of range there.
     */
    public static final int INDEX_3 = 11;
    /**
     * 3 is the last slot of a four-entry table such as STYLEABLE_10, where it reads 16843851. It
     * throws on any one-entry table such as STYLEABLE_2 or STYLEABLE_3.
     */
    public static final int INDEX_4 = 3;
    /**
     * Equal to INDEX_1, but equal numbers do not mean equal attributes: STYLEABLE_1[15] is
     * 2130969125, while STYLEABLE_20[15] is 2130968672.
     */
    public static final int INDEX_5 = 15;
    /**
     * 23 is the last position of the 24-entry STYLEABLE_24, which holds 2130969540 there. It is
     * one past the end of the 22-entry STYLEABLE_18.
     */
    public static final int INDEX_6 = 23;
    /**
     * Worked example: STYLEABLE_5[INDEX_7] is 2130968808, its third entry. STYLEABLE_6[INDEX_7]
     * throws, because STYLEABLE_6 holds positions 0 and 1 only.
     */
    public static final int INDEX_7 = 2;
    public static final int INDEX_8 = 16;
    /**
     * 39 needs a table of 40 or more entries. STYLEABLE_30 (42) and STYLEABLE_133 (74) qualify,
     * but STYLEABLE_24 and STYLEABLE_35 (24 each) do not. In STYLEABLE_30 it lands on 2130969545.
     */
    public static final int INDEX_9 = 39;
    /**
     * Zero is in range for every table except STYLEABLE_4 and STYLEABLE_14. Those two are
     * zero-length, so even index 0 throws on them.
     */
    public static final int INDEX_10 = 0;
    /**
     * 12 is where 2130968993 sits in STYLEABLE_1. The same id is at 3 in STYLEABLE_11, at 1 in
     * STYLEABLE_48 and at 0 in STYLEABLE_47, so a position found for one table cannot be reused
     * for another.
     */
    public static final int INDEX_11 = 12;
    public static final int INDEX_12 = 0;
    public static final int INDEX_13 = 4;
    public static final int INDEX_14 = 16;
    public static final int INDEX_15 = 24;
    public static final int INDEX_16 = 17;
    /**
     * The values do not follow the order of the names; they climb in interleaved runs, for
     * instance 37, 39, 40, 41 at INDEX_2, INDEX_9, INDEX_17 and INDEX_24. So no constant's value
     * can be inferred from its neighbours. Against STYLEABLE_30, 40 reads 2130969695.
     */
    public static final int INDEX_17 = 40;
    public static final int INDEX_18 = 13;
    /**
     * 1 is the last slot of any two-entry table, such as STYLEABLE_6, STYLEABLE_9 or STYLEABLE_36.
     * It throws on a one-entry table like STYLEABLE_47.
     */
    public static final int INDEX_19 = 1;
    public static final int INDEX_20 = 5;
    public static final int INDEX_21 = 17;
    public static final int INDEX_22 = 25;
    public static final int INDEX_23 = 18;
    /**
     * 41 is the final position of the 42-entry STYLEABLE_30, which holds 2130969710 there. The
     * next value up would already be out of range for that table.
     */
    public static final int INDEX_24 = 41;
    public static final int INDEX_25 = 14;
    public static final int INDEX_26 = 6;
    public static final int INDEX_27 = 18;
    public static final int INDEX_28 = 26;
    public static final int INDEX_29 = 19;
    public static final int INDEX_30 = 15;
    public static final int INDEX_31 = 7;
    public static final int INDEX_32 = 19;
    public static final int INDEX_33 = 27;
    public static final int INDEX_34 = 20;
    public static final int INDEX_35 = 16;
    public static final int INDEX_36 = 0;
    public static final int INDEX_37 = 8;
    public static final int INDEX_38 = 20;
    public static final int INDEX_39 = 28;
    public static final int INDEX_40 = 0;
    public static final int INDEX_41 = 21;
    public static final int INDEX_42 = 0;
    public static final int INDEX_43 = 19;
    public static final int INDEX_44 = 1;
    public static final int INDEX_45 = 9;
    public static final int INDEX_46 = 21;
    public static final int INDEX_47 = 29;
    public static final int INDEX_48 = 1;
    /**
     * Same value as INDEX_6. Against STYLEABLE_30, position 23 holds 2130968784.
     */
    public static final int INDEX_49 = 23;
    public static final int INDEX_50 = 0;
    public static final int INDEX_51 = 1;
    public static final int INDEX_52 = 20;
    public static final int INDEX_53 = 2;
    public static final int INDEX_54 = 22;
    public static final int INDEX_55 = 30;
    public static final int INDEX_56 = 2;
    public static final int INDEX_57 = 1;
    public static final int INDEX_58 = 2;
    public static final int INDEX_59 = 21;
    public static final int INDEX_60 = 23;
    public static final int INDEX_61 = 31;
    public static final int INDEX_62 = 3;
    public static final int INDEX_63 = 0;
    public static final int INDEX_64 = 2;
    public static final int INDEX_65 = 24;
    public static final int INDEX_66 = 32;
    public static final int INDEX_67 = 4;
    public static final int INDEX_68 = 0;
    public static final int INDEX_69 = 0;
    public static final int INDEX_70 = 1;
    public static final int INDEX_71 = 3;
    public static final int INDEX_72 = 25;
    public static final int INDEX_73 = 33;
    public static final int INDEX_74 = 5;
    public static final int INDEX_75 = 1;
    public static final int INDEX_76 = 1;
    public static final int INDEX_77 = 2;
    public static final int INDEX_78 = 4;
    public static final int INDEX_79 = 26;
    public static final int INDEX_80 = 34;
    public static final int INDEX_81 = 6;
    public static final int INDEX_82 = 0;
    public static final int INDEX_83 = 2;
    public static final int INDEX_84 = 2;
    public static final int INDEX_85 = 5;
    public static final int INDEX_86 = 35;
    public static final int INDEX_87 = 7;
    public static final int INDEX_88 = 3;
    public static final int INDEX_89 = 6;
    public static final int INDEX_90 = 0;
    public static final int INDEX_91 = 36;
    public static final int INDEX_92 = 8;
    public static final int INDEX_93 = 0;
    public static final int INDEX_94 = 1;
    /**
     * Another 37, and the reading depends on the table: STYLEABLE_133[37] is 2130969014, while
     * STYLEABLE_30[37] is 2130969528.
     */
    public static final int INDEX_95 = 37;
    public static final int INDEX_96 = 9;
    public static final int INDEX_97 = 0;
    public static final int INDEX_98 = 1;
    public static final int INDEX_99 = 1;
    public static final int INDEX_100 = 2;
    public static final int INDEX_101 = 38;
    public static final int INDEX_102 = 10;
    public static final int INDEX_103 = 1;
    public static final int INDEX_104 = 2;
    public static final int INDEX_105 = 2;
    public static final int INDEX_106 = 3;
    public static final int INDEX_107 = 39;
    public static final int INDEX_108 = 11;
    public static final int INDEX_109 = 2;
    public static final int INDEX_110 = 3;
    public static final int INDEX_111 = 3;
    public static final int INDEX_112 = 0;
    public static final int INDEX_113 = 4;
    public static final int INDEX_114 = 40;
    public static final int INDEX_115 = 12;
    public static final int INDEX_116 = 3;
    public static final int INDEX_117 = 4;
    public static final int INDEX_118 = 4;
    public static final int INDEX_119 = 1;
    public static final int INDEX_120 = 5;
    public static final int INDEX_121 = 41;
    public static final int INDEX_122 = 13;
    public static final int INDEX_123 = 4;
    public static final int INDEX_124 = 5;
    public static final int INDEX_125 = 2;
    public static final int INDEX_126 = 6;
    /**
     * 42 is one past the end of STYLEABLE_30, whose last position is 41. It needs a table of at
     * least 43 entries, such as STYLEABLE_133.
     */
    public static final int INDEX_127 = 42;
    public static final int INDEX_128 = 14;
    public static final int INDEX_129 = 5;
    public static final int INDEX_130 = 7;
    public static final int INDEX_131 = 3;
    public static final int INDEX_132 = 7;
    public static final int INDEX_133 = 43;
    public static final int INDEX_134 = 15;
    public static final int INDEX_135 = 6;
    public static final int INDEX_136 = 8;
    public static final int INDEX_137 = 4;
    public static final int INDEX_138 = 8;
    public static final int INDEX_139 = 44;
    public static final int INDEX_140 = 16;
    public static final int INDEX_141 = 7;
    public static final int INDEX_142 = 9;
    public static final int INDEX_143 = 5;
    public static final int INDEX_144 = 9;
    /**
     * 45 is out of range for STYLEABLE_30. In the 74-entry STYLEABLE_133 it reads 2130969114.
     */
    public static final int INDEX_145 = 45;
    public static final int INDEX_146 = 17;
    public static final int INDEX_147 = 8;
    public static final int INDEX_148 = 10;
    public static final int INDEX_149 = 6;
    public static final int INDEX_150 = 10;
    public static final int INDEX_151 = 46;
    public static final int INDEX_152 = 18;
    public static final int INDEX_153 = 9;
    public static final int INDEX_154 = 7;
    public static final int INDEX_155 = 12;
    public static final int INDEX_156 = 47;
    public static final int INDEX_157 = 19;
    public static final int INDEX_158 = 10;
    public static final int INDEX_159 = 0;
    public static final int INDEX_160 = 8;
    public static final int INDEX_161 = 14;
    public static final int INDEX_162 = 48;
    public static final int INDEX_163 = 20;
    public static final int INDEX_164 = 11;
    public static final int INDEX_165 = 0;
    public static final int INDEX_166 = 1;
    public static final int INDEX_167 = 9;
    public static final int INDEX_168 = 49;
    public static final int INDEX_169 = 21;
    public static final int INDEX_170 = 12;
    public static final int INDEX_171 = 0;
    public static final int INDEX_172 = 1;
    public static final int INDEX_173 = 2;
    public static final int INDEX_174 = 0;
    /**
     * 50 fits STYLEABLE_133, where it reads 2130969124. It throws on any table of 50 or fewer
     * entries, STYLEABLE_30 included.
     */
    public static final int INDEX_175 = 50;
    public static final int INDEX_176 = 22;
    public static final int INDEX_177 = 13;
    public static final int INDEX_178 = 2;
    public static final int INDEX_179 = 2;
    public static final int INDEX_180 = 3;
    public static final int INDEX_181 = 51;
    public static final int INDEX_182 = 23;
    public static final int INDEX_183 = 14;
    public static final int INDEX_184 = 3;
    public static final int INDEX_185 = 3;
    public static final int INDEX_186 = 4;
    public static final int INDEX_187 = 0;
    /**
     * 52 reads 2130969458 from STYLEABLE_133, a table with enough room for every value above 41 in
     * this list.
     */
    public static final int INDEX_188 = 52;
    public static final int INDEX_189 = 24;
    public static final int INDEX_190 = 15;
    public static final int INDEX_191 = 4;
    public static final int INDEX_192 = 4;
    public static final int INDEX_193 = 5;
    public static final int INDEX_194 = 1;
    public static final int INDEX_195 = 53;
    public static final int INDEX_196 = 25;
    public static final int INDEX_197 = 16;
    public static final int INDEX_198 = 5;
    public static final int INDEX_199 = 6;
    public static final int INDEX_200 = 2;
    public static final int INDEX_201 = 54;
    public static final int INDEX_202 = 26;
    public static final int INDEX_203 = 17;
    public static final int INDEX_204 = 6;
    public static final int INDEX_205 = 7;
    public static final int INDEX_206 = 3;
    public static final int INDEX_207 = 55;
    public static final int INDEX_208 = 18;
    public static final int INDEX_209 = 0;
    public static final int INDEX_210 = 8;
    public static final int INDEX_211 = 4;
    public static final int INDEX_212 = 56;
    public static final int INDEX_213 = 19;
    public static final int INDEX_214 = 0;
    public static final int INDEX_215 = 1;
    public static final int INDEX_216 = 9;
    public static final int INDEX_217 = 0;
    public static final int INDEX_218 = 5;
    public static final int INDEX_219 = 57;
    public static final int INDEX_220 = 20;
    public static final int INDEX_221 = 1;
    public static final int INDEX_222 = 2;
    public static final int INDEX_223 = 6;
    public static final int INDEX_224 = 58;
    public static final int INDEX_225 = 21;
    public static final int INDEX_226 = 3;
    public static final int INDEX_227 = 7;
    public static final int INDEX_228 = 59;
    public static final int INDEX_229 = 0;
    public static final int INDEX_230 = 0;
    public static final int INDEX_231 = 22;
    public static final int INDEX_232 = 0;
    public static final int INDEX_233 = 4;
    public static final int INDEX_234 = 0;
    public static final int INDEX_235 = 0;
    public static final int INDEX_236 = 8;
    /**
     * Against STYLEABLE_133, 60 reads 2130969480. No table of 60 or fewer entries can take it.
     */
    public static final int INDEX_237 = 60;
    public static final int INDEX_238 = 1;
    public static final int INDEX_239 = 1;
    public static final int INDEX_240 = 23;
    public static final int INDEX_241 = 1;
    public static final int INDEX_242 = 5;
    public static final int INDEX_243 = 1;
    public static final int INDEX_244 = 0;
    public static final int INDEX_245 = 1;
    public static final int INDEX_246 = 9;
    public static final int INDEX_247 = 61;
    public static final int INDEX_248 = 2;
    public static final int INDEX_249 = 2;
    public static final int INDEX_250 = 24;
    public static final int INDEX_251 = 2;
    public static final int INDEX_252 = 6;
    public static final int INDEX_253 = 2;
    public static final int INDEX_254 = 2;
    public static final int INDEX_255 = 10;
    /**
     * 64 needs 65 or more entries. STYLEABLE_133 accepts it and returns 2130969577, but
     * STYLEABLE_30 does not.
     */
    public static final int INDEX_256 = 64;
    public static final int INDEX_257 = 3;
    public static final int INDEX_258 = 3;
    public static final int INDEX_259 = 25;
    public static final int INDEX_260 = 3;
    public static final int INDEX_261 = 3;
    public static final int INDEX_262 = 3;
    public static final int INDEX_263 = 11;
    public static final int INDEX_264 = 65;
    public static final int INDEX_265 = 4;
    public static final int INDEX_266 = 4;
    public static final int INDEX_267 = 26;
    public static final int INDEX_268 = 4;
    public static final int INDEX_269 = 0;
    public static final int INDEX_270 = 4;
    public static final int INDEX_271 = 4;
    public static final int INDEX_272 = 12;
    public static final int INDEX_273 = 66;
    public static final int INDEX_274 = 5;
    public static final int INDEX_275 = 5;
    public static final int INDEX_276 = 27;
    public static final int INDEX_277 = 5;
    public static final int INDEX_278 = 1;
    public static final int INDEX_279 = 6;
    public static final int INDEX_280 = 0;
    public static final int INDEX_281 = 5;
    public static final int INDEX_282 = 13;
    public static final int INDEX_283 = 67;
    public static final int INDEX_284 = 6;
    public static final int INDEX_285 = 6;
    public static final int INDEX_286 = 28;
    public static final int INDEX_287 = 6;
    public static final int INDEX_288 = 2;
    public static final int INDEX_289 = 7;
    public static final int INDEX_290 = 6;
    public static final int INDEX_291 = 14;
    public static final int INDEX_292 = 68;
    public static final int INDEX_293 = 7;
    public static final int INDEX_294 = 7;
    public static final int INDEX_295 = 29;
    public static final int INDEX_296 = 7;
    public static final int INDEX_297 = 3;
    public static final int INDEX_298 = 8;
    public static final int INDEX_299 = 7;
    public static final int INDEX_300 = 15;
    /**
     * 69 reads 2130969582 from STYLEABLE_133. In the 42-entry STYLEABLE_30 it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int INDEX_301 = 69;
    public static final int INDEX_302 = 8;
    public static final int INDEX_303 = 8;
    public static final int INDEX_304 = 30;
    public static final int INDEX_305 = 8;
    public static final int INDEX_306 = 4;
    public static final int INDEX_307 = 9;
    public static final int INDEX_308 = 0;
    public static final int INDEX_309 = 8;
    public static final int INDEX_310 = 16;
    public static final int INDEX_311 = 70;
    public static final int INDEX_312 = 9;
    public static final int INDEX_313 = 31;
    public static final int INDEX_314 = 9;
    public static final int INDEX_315 = 5;
    public static final int INDEX_316 = 10;
    public static final int INDEX_317 = 9;
    public static final int INDEX_318 = 17;
    public static final int INDEX_319 = 71;
    public static final int INDEX_320 = 10;
    public static final int INDEX_321 = 32;
    public static final int INDEX_322 = 10;
    public static final int INDEX_323 = 6;
    public static final int INDEX_324 = 10;
    public static final int INDEX_325 = 18;
    /**
     * 72 is the second-to-last slot of STYLEABLE_133, which holds 2130969610 there.
     */
    public static final int INDEX_326 = 72;
    public static final int INDEX_327 = 0;
    public static final int INDEX_328 = 11;
    public static final int INDEX_329 = 33;
    public static final int INDEX_330 = 11;
    public static final int INDEX_331 = 7;
    public static final int INDEX_332 = 11;
    public static final int INDEX_333 = 19;
    /**
     * 73 is the largest value of any INDEX_ constant and 0 the smallest, so a table with 74 or
     * more entries accepts all of them. STYLEABLE_133 has exactly 74, making 73 its last slot,
     * which holds 2130969611.
     */
    public static final int INDEX_334 = 73;
    public static final int INDEX_335 = 1;
    public static final int INDEX_336 = 12;
    public static final int INDEX_337 = 34;
    public static final int INDEX_338 = 12;
    public static final int INDEX_339 = 8;
    public static final int INDEX_340 = 0;
    public static final int INDEX_341 = 12;
    public static final int INDEX_342 = 20;
    public static final int INDEX_343 = 2;
    public static final int INDEX_344 = 13;
    public static final int INDEX_345 = 35;
    public static final int INDEX_346 = 15;
    public static final int INDEX_347 = 9;
    public static final int INDEX_348 = 0;
    public static final int INDEX_349 = 1;
    public static final int INDEX_350 = 13;
    public static final int INDEX_351 = 21;
    public static final int INDEX_352 = 0;
    public static final int INDEX_353 = 14;
    public static final int INDEX_354 = 36;
    public static final int INDEX_355 = 16;
    public static final int INDEX_356 = 10;
    public static final int INDEX_357 = 1;
    public static final int INDEX_358 = 2;
    public static final int INDEX_359 = 14;
    /**
     * 22 is the last slot of STYLEABLE_91, with 23 entries, and holds 2130969764 there. It is one
     * past the end of the 22-entry STYLEABLE_75.
     */
    public static final int INDEX_360 = 22;
    /**
     * Like the others, this picks a slot only once it is paired with a table. For example,
     * STYLEABLE_57[1] is 16842961 but STYLEABLE_56[1] is 16842960.
     */
    public static final int INDEX_361 = 1;

    /**
     * The reference is final but the elements are not: any class can overwrite an entry, and
     * because all readers share this one instance, each of them sees the change. The 29 ids are in
     * ascending order, and 0 to 28 are the valid positions.
     */
    public static final int[] STYLEABLE_1 = new int[]{
            2130968647, 2130968654, 2130968655, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897,
            2130968898, 2130968941, 2130968960, 2130968961, 2130968993, 2130969111, 2130969119, 2130969125,
            2130969126, 2130969130, 2130969149, 2130969171, 2130969296, 2130969427, 2130969477, 2130969484,
            2130969485, 2130969604, 2130969608, 2130969741, 2130969755
    };

    /**
     * One entry, so 0 is the only position that does not throw. The same id opens STYLEABLE_44,
     * STYLEABLE_69 and STYLEABLE_102, yet each new int[] expression allocates its own array, so
     * none of those is this object.
     */
    public static final int[] STYLEABLE_2 = new int[]{
            16842931
    };

    /**
     * Its lone id is also position 0 of STYLEABLE_27 but position 11 of STYLEABLE_39, another case
     * where one id has no fixed offset across tables.
     */
    public static final int[] STYLEABLE_3 = new int[]{
            16843071
    };

    /**
     * Zero-length: length is 0, a loop over it runs no times, and any index throws. It is a
     * different object from the equally empty STYLEABLE_14, so == between the two is false while
     * java.util.Arrays.equals returns true.
     */
    public static final int[] STYLEABLE_4 = new int[]{
    };

    /**
     * Six entries, positions 0 to 5. It shares several ids with STYLEABLE_1 at different offsets:
     * 2130969111 is at 3 here and 13 there, and 2130969608 is at 4 here and 26 there.
     */
    public static final int[] STYLEABLE_5 = new int[]{
            2130968647, 2130968654, 2130968808, 2130969111, 2130969608, 2130969755
    };

    public static final int[] STYLEABLE_6 = new int[]{
            2130969020, 2130969155
    };

    /**
     * Eight entries, 0 to 7. INDEX_4 (3) reads 2130969285, while INDEX_3 (11) and INDEX_2 (37)
     * throw.
     */
    public static final int[] STYLEABLE_7 = new int[]{
            16842994, 2130968722, 2130968725, 2130969285, 2130969286, 2130969423, 2130969548, 2130969556
    };

    /**
     * Holds the same six ids in the same order as STYLEABLE_124, but as a separate array: writing
     * to an element of one leaves the other unchanged.
     */
    public static final int[] STYLEABLE_8 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * 16843161 is position 1 here, position 0 of STYLEABLE_10, and the only entry of
     * STYLEABLE_125.
     */
    public static final int[] STYLEABLE_9 = new int[]{
            16842960, 16843161
    };

    public static final int[] STYLEABLE_10 = new int[]{
            16843161, 16843849, 16843850, 16843851
    };

    /**
     * The first read of any STYLEABLE_ field initializes the class, which allocates all of these
     * arrays at once, in the order they are declared. This nine-entry table takes positions 0 to
     * 8.
     */
    public static final int[] STYLEABLE_11 = new int[]{
            16842964, 16843919, 16844096, 2130968993, 2130969021, 2130969274, 2130969275, 2130969276,
            2130969594
    };

    public static final int[] STYLEABLE_12 = new int[]{
            2130969585, 2130969586, 2130969590, 2130969591
    };

    public static final int[] STYLEABLE_13 = new int[]{
            2130969270, 2130969271, 2130969272
    };

    /**
     * Empty like STYLEABLE_4. Java arrays have a fixed length and the field is final, so it stays
     * this length-0 array and no id can be appended to it at run time.
     */
    public static final int[] STYLEABLE_14 = new int[]{
    };

    public static final int[] STYLEABLE_15 = new int[]{
            16843033, 2130969574, 2130969738, 2130969739
    };

    public static final int[] STYLEABLE_16 = new int[]{
            16843074, 2130969732, 2130969733, 2130969734
    };

    public static final int[] STYLEABLE_17 = new int[]{
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    /**
     * 22 entries, positions 0 to 21, so INDEX_6 (23) and INDEX_2 (37) are out of range, while
     * INDEX_3 (11) reads 2130968979.
     */
    public static final int[] STYLEABLE_18 = new int[]{
            16842804, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968973, 2130968974,
            2130968975, 2130968976, 2130968978, 2130968979, 2130968980, 2130968981, 2130968997, 2130969053,
            2130969089, 2130969098, 2130969199, 2130969278, 2130969650, 2130969705
    };

    /**
     * With 127 entries it accepts every INDEX_ value, since those lie between 0 and 73. For
     * example, STYLEABLE_19[INDEX_334] reads position 73, which holds 2130969281.
     */
    public static final int[] STYLEABLE_19 = new int[]{
            16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
            2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
            2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
            2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
            2130968609, 2130968610, 2130968615, 2130968617, 2130968618, 2130968619, 2130968620, 2130968638,
            2130968695, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968727, 2130968728,
            2130968755, 2130968766, 2130968821, 2130968822, 2130968823, 2130968825, 2130968826, 2130968827,
            2130968828, 2130968853, 2130968855, 2130968877, 2130968908, 2130968957, 2130968958, 2130968959,
            2130968963, 2130968968, 2130968986, 2130968987, 2130968990, 2130968991, 2130968992, 2130969125,
            2130969143, 2130969281, 2130969282, 2130969283, 2130969284, 2130969287, 2130969288, 2130969289,
            2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969454, 2130969455,
            2130969456, 2130969476, 2130969478, 2130969492, 2130969494, 2130969495, 2130969496, 2130969521,
            2130969522, 2130969523, 2130969524, 2130969566, 2130969567, 2130969615, 2130969673, 2130969675,
            2130969676, 2130969677, 2130969679, 2130969680, 2130969681, 2130969682, 2130969693, 2130969694,
            2130969758, 2130969759, 2130969761, 2130969762, 2130969798, 2130969812, 2130969813, 2130969814,
            2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821
    };

    /**
     * 27 ids, positions 0 to 26. From 3 to 17 most neighbours differ by one, so an index that is
     * off by one still yields a plausible-looking id rather than an error.
     */
    public static final int[] STYLEABLE_20 = new int[]{
            2130968636, 2130968648, 2130968658, 2130968659, 2130968660, 2130968661, 2130968662, 2130968664,
            2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672,
            2130968673, 2130968674, 2130969127, 2130969128, 2130969198, 2130969354, 2130969358, 2130969433,
            2130969435, 2130969796, 2130969797
    };

    public static final int[] STYLEABLE_21 = new int[]{
            16843065, 2130969116, 2130969150, 2130969367, 2130969541, 2130969543, 2130969770, 2130969773,
            2130969778
    };

    /**
     * 17 entries. 2130968656 is at position 1 here, at 3 in STYLEABLE_24, at 1 in STYLEABLE_50 and
     * at 4 in STYLEABLE_72.
     */
    public static final int[] STYLEABLE_22 = new int[]{
            2130968616, 2130968656, 2130968993, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043,
            2130969044, 2130969045, 2130969120, 2130969363, 2130969426, 2130969446, 2130969448, 2130969449,
            2130969506
    };

    public static final int[] STYLEABLE_23 = new int[]{
            16843072, 2130968883, 2130969165, 2130969528, 2130969536
    };

    /**
     * 24 entries, 0 to 23. The pair 2130969528, 2130969536 sits at 21 and 22 here and recurs in
     * STYLEABLE_50, STYLEABLE_84, STYLEABLE_101 and STYLEABLE_133, each time at its own offset.
     */
    public static final int[] STYLEABLE_24 = new int[]{
            16843039, 16843040, 16843840, 2130968656, 2130968681, 2130968682, 2130968683, 2130968684,
            2130968685, 2130968687, 2130968688, 2130968689, 2130968690, 2130969105, 2130969301, 2130969302,
            2130969303, 2130969446, 2130969448, 2130969449, 2130969453, 2130969528, 2130969536, 2130969540
    };

    public static final int[] STYLEABLE_25 = new int[]{
            2130968621
    };

    public static final int[] STYLEABLE_26 = new int[]{
            2130969491, 2130969539
    };

    public static final int[] STYLEABLE_27 = new int[]{
            16843071, 16843072, 2130968731, 2130968732, 2130968733, 2130968735, 2130968736, 2130968737,
            2130968899, 2130968900, 2130968902, 2130968903, 2130968905
    };

    public static final int[] STYLEABLE_28 = new int[]{
            2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746,
            2130968747, 2130968748, 2130968749
    };

    public static final int[] STYLEABLE_29 = new int[]{
            16843016, 2130968752, 2130968753, 2130968754
    };

    /**
     * 42 ascending ids, positions 0 to 41, with the seven smaller ones first. Its last three,
     * 2130969545, 2130969695 and 2130969710, sit at 39, 40 and 41.
     */
    public static final int[] STYLEABLE_30 = new int[]{
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968758, 2130968759,
            2130968763, 2130968764, 2130968767, 2130968768, 2130968769, 2130968771, 2130968772, 2130968773,
            2130968774, 2130968775, 2130968776, 2130968777, 2130968782, 2130968783, 2130968784, 2130968786,
            2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130969009,
            2130969117, 2130969131, 2130969135, 2130969508, 2130969528, 2130969536, 2130969545, 2130969695,
            2130969710
    };

    public static final int[] STYLEABLE_31 = new int[]{
            2130968757, 2130968778, 2130968779, 2130968780, 2130969525, 2130969557, 2130969558
    };

    public static final int[] STYLEABLE_32 = new int[]{
            2130969151, 2130969153, 2130969154
    };

    public static final int[] STYLEABLE_33 = new int[]{
            2130968797, 2130968800
    };

    public static final int[] STYLEABLE_34 = new int[]{
            2130968798, 2130969332, 2130969526
    };

    public static final int[] STYLEABLE_35 = new int[]{
            2130968812, 2130968813, 2130968814, 2130968906, 2130969023, 2130969024, 2130969025, 2130969026,
            2130969027, 2130969028, 2130969029, 2130969030, 2130969038, 2130969100, 2130969357, 2130969515,
            2130969517, 2130969595, 2130969741, 2130969743, 2130969744, 2130969751, 2130969754, 2130969757
    };

    public static final int[] STYLEABLE_36 = new int[]{
            2130969208, 2130969209
    };

    public static final int[] STYLEABLE_37 = new int[]{
            16843173, 16843551, 16844359, 2130968622, 2130969194
    };

    public static final int[] STYLEABLE_38 = new int[]{
            16843015, 2130968719, 2130968729, 2130968730
    };

    /**
     * Shares long runs with STYLEABLE_40 and STYLEABLE_42 but not positions: 2130968676 is at 29
     * here, at 25 in STYLEABLE_40 and at 31 in STYLEABLE_42. So an index computed for one of these
     * tables gives a different id in the others.
     */
    public static final int[] STYLEABLE_39 = new int[]{
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968625, 2130968628,
            2130968676, 2130968677, 2130968678, 2130968751, 2130968888, 2130968889, 2130968972, 2130969069,
            2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077,
            2130969078, 2130969079, 2130969080, 2130969081, 2130969083, 2130969084, 2130969085, 2130969086,
            2130969087, 2130969107, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
            2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
            2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231,
            2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239,
            2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247,
            2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255,
            2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264,
            2130969265, 2130969268, 2130969273, 2130969417, 2130969418, 2130969462, 2130969469, 2130969474,
            2130969486, 2130969487, 2130969488, 2130969781, 2130969783, 2130969785, 2130969803
    };

    /**
     * It also holds ids not found in STYLEABLE_39, such as 16844091, 16844092, 2130968790 to
     * 2130968794 and 2130969202. Its length and many later positions therefore differ from that
     * table's.
     */
    public static final int[] STYLEABLE_40 = new int[]{
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968676, 2130968677, 2130968678,
            2130968751, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968885, 2130968888,
            2130968889, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075,
            2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969083, 2130969084,
            2130969085, 2130969086, 2130969087, 2130969107, 2130969202, 2130969210, 2130969211, 2130969212,
            2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220,
            2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228,
            2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
            2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244,
            2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252,
            2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
            2130969262, 2130969263, 2130969264, 2130969265, 2130969268, 2130969269, 2130969273
    };

    public static final int[] STYLEABLE_41 = new int[]{
            2130968891, 2130969473
    };

    /**
     * The extra ids 16843189 and 16843190, at positions 13 and 14, are absent from STYLEABLE_39,
     * while 2130969228, present there, is absent here. So the offset between the two tables drifts
     * by differing amounts along the list.
     */
    public static final int[] STYLEABLE_42 = new int[]{
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968625, 2130968628, 2130968676, 2130968677, 2130968678, 2130968751, 2130968884, 2130968888,
            2130968889, 2130968956, 2130968972, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073,
            2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081,
            2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969107, 2130969210, 2130969211,
            2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219,
            2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227,
            2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
            2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244,
            2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969252, 2130969253,
            2130969254, 2130969255, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262,
            2130969263, 2130969264, 2130969265, 2130969268, 2130969273, 2130969417, 2130969418, 2130969462,
            2130969469, 2130969474, 2130969488, 2130969783, 2130969785
    };

    public static final int[] STYLEABLE_43 = new int[]{
            2130969193, 2130969593
    };

    public static final int[] STYLEABLE_44 = new int[]{
            16842931, 2130969205, 2130969206, 2130969207, 2130969256, 2130969266, 2130969267
    };

    public static final int[] STYLEABLE_45 = new int[]{
            2130968635, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968940, 2130968942,
            2130968943, 2130968944, 2130969365
    };

    public static final int[] STYLEABLE_46 = new int[]{
            2130968633, 2130968634, 2130968675, 2130968820, 2130968977, 2130969104, 2130969565, 2130969716
    };

    /**
     * One entry, 2130968993, reachable only as STYLEABLE_47[0].
     */
    public static final int[] STYLEABLE_47 = new int[]{
            2130968993
    };

    public static final int[] STYLEABLE_48 = new int[]{
            2130968811, 2130968993, 2130969031, 2130969032, 2130969117, 2130969545, 2130969549
    };

    public static final int[] STYLEABLE_49 = new int[]{
            2130968679, 2130968680
    };

    public static final int[] STYLEABLE_50 = new int[]{
            16842766, 2130968656, 2130968657, 2130968694, 2130968993, 2130969009, 2130969046, 2130969047,
            2130969117, 2130969129, 2130969356, 2130969483, 2130969508, 2130969528, 2130969536, 2130969545,
            2130969792
    };

    /**
     * Its single id is the first of STYLEABLE_49's two, so position 0 names the same id in both
     * tables.
     */
    public static final int[] STYLEABLE_51 = new int[]{
            2130968679
    };

    public static final int[] STYLEABLE_52 = new int[]{
            2130969182, 2130969279
    };

    public static final int[] STYLEABLE_53 = new int[]{
            2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096
    };

    public static final int[] STYLEABLE_54 = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969088, 2130969097, 2130969098, 2130969099,
            2130969790
    };

    public static final int[] STYLEABLE_55 = new int[]{
            16843017, 16843264, 2130969102
    };

    public static final int[] STYLEABLE_56 = new int[]{
            16842755, 16842960, 16842961
    };

    /**
     * STYLEABLE_56 without its middle id, so 16842961 moves from position 2 there to 1 here. A
     * table that looks like a trimmed copy of another still needs its own positions.
     */
    public static final int[] STYLEABLE_57 = new int[]{
            16842755, 16842961
    };

    public static final int[] STYLEABLE_58 = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };

    public static final int[] STYLEABLE_59 = new int[]{
            16843173, 16844052
    };

    public static final int[] STYLEABLE_60 = new int[]{
            2130968624, 2130968691, 2130968713, 2130968907, 2130968928, 2130969144, 2130969145, 2130969146,
            2130969147, 2130969444, 2130969510, 2130969511, 2130969512, 2130969805
    };

    public static final int[] STYLEABLE_61 = new int[]{
            2130969301, 2130969302, 2130969303, 2130969446, 2130969448, 2130969449, 2130969451, 2130969453
    };

    public static final int[] STYLEABLE_62 = new int[]{
            16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968932, 2130969103, 2130969417, 2130969419, 2130969781, 2130969783,
            2130969785
    };

    public static final int[] STYLEABLE_63 = new int[]{
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968932, 2130969103, 2130969417, 2130969419, 2130969783, 2130969785, 2130969807,
            2130969808, 2130969809, 2130969810, 2130969811
    };

    public static final int[] STYLEABLE_64 = new int[]{
            2130968932, 2130968972, 2130969103, 2130969191, 2130969419, 2130969462, 2130969464, 2130969465,
            2130969466, 2130969467, 2130969559, 2130969783
    };

    /**
     * Matches STYLEABLE_63 for positions 0 to 15, then starts its tail with 2130969806. So
     * 2130969807 is at 17 here but at 16 there, and 2130969811, the last entry of STYLEABLE_63, is
     * absent; both tables have 21 entries.
     */
    public static final int[] STYLEABLE_65 = new int[]{
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968932, 2130969103, 2130969417, 2130969419, 2130969783, 2130969785, 2130969806,
            2130969807, 2130969808, 2130969809, 2130969810
    };

    public static final int[] STYLEABLE_66 = new int[]{
            2130969103, 2130969419, 2130969420, 2130969421, 2130969436, 2130969438, 2130969439, 2130969787,
            2130969788, 2130969789, 2130969800, 2130969801, 2130969802
    };

    public static final int[] STYLEABLE_67 = new int[]{
            16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968676, 2130968677, 2130968678, 2130968751, 2130968888, 2130968889, 2130969107, 2130969210,
            2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
            2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226,
            2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
            2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242,
            2130969243, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251,
            2130969252, 2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259, 2130969260,
            2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969268, 2130969273, 2130969355,
            2130969360, 2130969366, 2130969370
    };

    public static final int[] STYLEABLE_68 = new int[]{
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968961, 2130968966, 2130969361, 2130969544
    };

    public static final int[] STYLEABLE_69 = new int[]{
            16842931, 16842996, 16842997, 16843137
    };

    public static final int[] STYLEABLE_70 = new int[]{
            2130969148, 2130969152
    };

    public static final int[] STYLEABLE_71 = new int[]{
            16843436, 16843437
    };

    /**
     * Five entries, with 2130968656 last, at position 4, after the four lower ids at 0 to 3.
     */
    public static final int[] STYLEABLE_72 = new int[]{
            2130968649, 2130968650, 2130968651, 2130968652, 2130968656
    };

    public static final int[] STYLEABLE_73 = new int[]{
            2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309
    };

    public static final int[] STYLEABLE_74 = new int[]{
            16843296, 16843916, 2130968985, 2130969552, 2130969553, 2130969554, 2130969555
    };

    public static final int[] STYLEABLE_75 = new int[]{
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968656, 2130968657, 2130968916,
            2130968993, 2130969130, 2130969132, 2130969133, 2130969134, 2130969136, 2130969137, 2130969508,
            2130969528, 2130969536, 2130969596, 2130969597, 2130969756
    };

    public static final int[] STYLEABLE_76 = new int[]{
            16842766, 2130968756, 2130969525, 2130969558
    };

    public static final int[] STYLEABLE_77 = new int[]{
            16843277, 2130968656, 2130968945, 2130968946, 2130968947, 2130968948, 2130969432, 2130969493,
            2130969822, 2130969823, 2130969824
    };

    public static final int[] STYLEABLE_78 = new int[]{
            16843191, 16843192, 16843193, 16843194, 2130969163, 2130969175, 2130969176, 2130969183,
            2130969184, 2130969189
    };

    public static final int[] STYLEABLE_79 = new int[]{
            16843237, 2130968734, 2130968758, 2130968760, 2130968761, 2130968762, 2130968763, 2130969508,
            2130969528, 2130969536, 2130969587, 2130969596, 2130969597
    };

    public static final int[] STYLEABLE_80 = new int[]{
            16843015, 2130968719, 2130968721, 2130968723, 2130968724, 2130968729, 2130968750, 2130968765,
            2130969010, 2130969017, 2130969794
    };

    public static final int[] STYLEABLE_81 = new int[]{
            2130969588, 2130969589
    };

    public static final int[] STYLEABLE_82 = new int[]{
            2130968962, 2130968964, 2130968965, 2130968967, 2130969200
    };

    public static final int[] STYLEABLE_83 = new int[]{
            2130968729, 2130969794
    };

    /**
     * Holds only the recurring pair noted for STYLEABLE_24, here at 0 and 1; in STYLEABLE_30 the
     * same two ids sit at 37 and 38.
     */
    public static final int[] STYLEABLE_84 = new int[]{
            2130969528, 2130969536
    };

    public static final int[] STYLEABLE_85 = new int[]{
            2130969719, 2130969720, 2130969721, 2130969722, 2130969774, 2130969775, 2130969776
    };

    public static final int[] STYLEABLE_86 = new int[]{
            16843958, 16844159, 2130969278
    };

    /**
     * Differs from STYLEABLE_86 only in its first id, so positions 1 and 2 name the same ids in
     * both tables while position 0 does not.
     */
    public static final int[] STYLEABLE_87 = new int[]{
            16842804, 16844159, 2130969278
    };

    public static final int[] STYLEABLE_88 = new int[]{
            2130968656, 2130968799, 2130969192
    };

    public static final int[] STYLEABLE_89 = new int[]{
            2130969297, 2130969299, 2130969426, 2130969605, 2130969742
    };

    public static final int[] STYLEABLE_90 = new int[]{
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static final int[] STYLEABLE_91 = new int[]{
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968623, 2130968892,
            2130969136, 2130969137, 2130969434, 2130969542, 2130969764
    };

    public static final int[] STYLEABLE_92 = new int[]{
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969482, 2130969598
    };

    public static final int[] STYLEABLE_93 = new int[]{
            2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376
    };

    public static final int[] STYLEABLE_94 = new int[]{
            2130968625, 2130968628, 2130968972, 2130969416, 2130969418, 2130969462, 2130969486, 2130969487,
            2130969488, 2130969783
    };

    public static final int[] STYLEABLE_95 = new int[]{
            2130969437, 2130969440
    };

    public static final int[] STYLEABLE_96 = new int[]{
            2130968631, 2130968929, 2130969202, 2130969377, 2130969417, 2130969546
    };

    public static final int[] STYLEABLE_97 = new int[]{
            2130968949, 2130969203
    };

    public static final int[] STYLEABLE_98 = new int[]{
            2130969647, 2130969648, 2130969649
    };

    public static final int[] STYLEABLE_99 = new int[]{
            16843093, 16843097, 16843173, 2130969300, 2130969528
    };

    public static final int[] STYLEABLE_100 = new int[]{
            2130968614, 2130968656, 2130968993, 2130969161, 2130969162, 2130969167, 2130969168, 2130969172,
            2130969173, 2130969174, 2130969186, 2130969187, 2130969188, 2130969189, 2130969197, 2130969362
    };

    public static final int[] STYLEABLE_101 = new int[]{
            2130969110, 2130969170, 2130969364, 2130969446, 2130969451, 2130969453, 2130969528, 2130969536
    };

    public static final int[] STYLEABLE_102 = new int[]{
            16842931, 16842964, 16842973, 16843039, 2130968697, 2130968964, 2130968965, 2130968983,
            2130968993, 2130969110, 2130969162, 2130969164, 2130969166, 2130969167, 2130969168, 2130969169,
            2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181,
            2130969185, 2130969187, 2130969189, 2130969190, 2130969362, 2130969528, 2130969536, 2130969599,
            2130969600, 2130969601, 2130969602, 2130969765
    };

    public static final int[] STYLEABLE_103 = new int[]{
            2130968796, 2130969646
    };

    public static final int[] STYLEABLE_104 = new int[]{
            2130968637, 2130968969, 2130968970, 2130968971, 2130969277, 2130969351, 2130969359, 2130969422,
            2130969430, 2130969442, 2130969509, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573,
            2130969766, 2130969767, 2130969768
    };

    public static final int[] STYLEABLE_105 = new int[]{
            16843126, 16843465, 2130969443
    };

    public static final int[] STYLEABLE_106 = new int[]{
            2130969584
    };

    public static final int[] STYLEABLE_107 = new int[]{
            16842972, 16843551, 2130969244, 2130969417, 2130969803
    };

    public static final int[] STYLEABLE_108 = new int[]{
            2130969332
    };

    public static final int[] STYLEABLE_109 = new int[]{
            2130969368, 2130969795
    };

    public static final int[] STYLEABLE_110 = new int[]{
            2130969445, 2130969452
    };

    public static final int[] STYLEABLE_111 = new int[]{
            16842948, 16842987, 16842993, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052,
            2130969204, 2130969507, 2130969564, 2130969575
    };

    public static final int[] STYLEABLE_112 = new int[]{
            2130969156
    };

    public static final int[] STYLEABLE_113 = new int[]{
            2130968686
    };

    public static final int[] STYLEABLE_114 = new int[]{
            16842804, 16843087, 16843088, 2130968656, 2130968950, 2130968952, 2130968993, 2130969101,
            2130969118, 2130969426, 2130969596, 2130969597, 2130969740
    };

    public static final int[] STYLEABLE_115 = new int[]{
            16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968626, 2130968627,
            2130968639, 2130968646, 2130968656, 2130968801, 2130968882, 2130968951, 2130969106, 2130969110,
            2130969118, 2130969138, 2130969201, 2130969489, 2130969490, 2130969518, 2130969519, 2130969520,
            2130969603, 2130969612, 2130969793, 2130969804
    };

    public static final int[] STYLEABLE_116 = new int[]{
            2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130968917, 2130968918, 2130968919,
            2130968920, 2130968921
    };

    public static final int[] STYLEABLE_117 = new int[]{
            2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130969528,
            2130969536, 2130969596, 2130969597
    };

    public static final int[] STYLEABLE_118 = new int[]{
            16843039, 16843040, 16843840, 2130968656, 2130968681, 2130968910, 2130969528, 2130969536
    };

    public static final int[] STYLEABLE_119 = new int[]{
            16842766, 16842788, 16843078, 16843486, 16843487, 2130969108, 2130969109, 2130969195, 2130969196,
            2130969369, 2130969717, 2130969718, 2130969723, 2130969724, 2130969725, 2130969729, 2130969730,
            2130969731, 2130969735, 2130969736, 2130969737, 2130969770, 2130969771, 2130969772, 2130969777
    };

    public static final int[] STYLEABLE_120 = new int[]{
            2130969561, 2130969562, 2130969563
    };

    public static final int[] STYLEABLE_121 = new int[]{
            16843039, 2130968612, 2130968629, 2130968653, 2130968656, 2130968657, 2130968993, 2130969352,
            2130969528, 2130969536
    };

    public static final int[] STYLEABLE_122 = new int[]{
            16842930, 16843126, 16843131, 16843362, 2130969477
    };

    public static final int[] STYLEABLE_123 = new int[]{
            16842960, 2130968890
    };

    /**
     * The same six ids, in the same order, as STYLEABLE_8, so the same positions read equal values
     * from both. They are distinct objects, though, and can diverge if either is written to.
     */
    public static final int[] STYLEABLE_124 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * One entry at 0. The same id is position 1 of STYLEABLE_9 and position 0 of STYLEABLE_10, so
     * only a zero index is interchangeable between this table and STYLEABLE_10.
     */
    public static final int[] STYLEABLE_125 = new int[]{
            16843161
    };

    public static final int[] STYLEABLE_126 = new int[]{
            2130968953
    };

    public static final int[] STYLEABLE_127 = new int[]{
            16843044, 16843045, 16843074, 2130969547, 2130969568, 2130969613, 2130969614, 2130969616,
            2130969726, 2130969727, 2130969728, 2130969769, 2130969779, 2130969780
    };

    /**
     * Its one id is position 1 of STYLEABLE_83 and position 10 of STYLEABLE_80, but position 0
     * here.
     */
    public static final int[] STYLEABLE_128 = new int[]{
            2130969794
    };

    public static final int[] STYLEABLE_129 = new int[]{
            16842754, 16842994, 16843087
    };

    public static final int[] STYLEABLE_130 = new int[]{
            2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622, 2130969623, 2130969624,
            2130969625, 2130969626, 2130969627, 2130969628, 2130969629, 2130969630, 2130969631, 2130969632,
            2130969633, 2130969634, 2130969635, 2130969636, 2130969637, 2130969638, 2130969640, 2130969641,
            2130969643, 2130969644, 2130969645
    };

    public static final int[] STYLEABLE_131 = new int[]{
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969089, 2130969098, 2130969650, 2130969705
    };

    public static final int[] STYLEABLE_132 = new int[]{
            2130969700
    };

    /**
     * 74 entries, positions 0 to 73, which makes it exactly long enough for the largest INDEX_
     * value. Its largest ids, 2130969609 to 2130969611, end the list at 71 to 73.
     */
    public static final int[] STYLEABLE_133 = new int[]{
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968702, 2130968703,
            2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711,
            2130968712, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968930,
            2130968931, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005,
            2130969006, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018,
            2130969019, 2130969022, 2130969112, 2130969113, 2130969114, 2130969115, 2130969121, 2130969122,
            2130969123, 2130969124, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969470,
            2130969471, 2130969472, 2130969479, 2130969480, 2130969481, 2130969528, 2130969536, 2130969577,
            2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969609, 2130969610,
            2130969611
    };

    public static final int[] STYLEABLE_134 = new int[]{
            16842804, 2130969007, 2130969008
    };

    public static final int[] STYLEABLE_135 = new int[]{
            16842927, 16843072, 2130968720, 2130968809, 2130968810, 2130968893, 2130968894, 2130968895,
            2130968896, 2130968897, 2130968898, 2130969296, 2130969298, 2130969353, 2130969362, 2130969424,
            2130969425, 2130969477, 2130969604, 2130969606, 2130969607, 2130969741, 2130969745, 2130969746,
            2130969747, 2130969748, 2130969749, 2130969750, 2130969752, 2130969753
    };

    public static final int[] STYLEABLE_136 = new int[]{
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968656
    };

    public static final int[] STYLEABLE_137 = new int[]{
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969781
    };

    public static final int[] STYLEABLE_138 = new int[]{
            16842960, 2130968645, 2130968886, 2130968887, 2130968988, 2130969203, 2130969414, 2130969462,
            2130969576, 2130969782, 2130969784
    };

    public static final int[] STYLEABLE_139 = new int[]{
            2130968890, 2130969502, 2130969503, 2130969504, 2130969505
    };

    public static final int[] STYLEABLE_140 = new int[]{
            16842752, 16842970, 2130969447, 2130969450, 2130969715
    };

    public static final int[] STYLEABLE_141 = new int[]{
            16842964, 2130968656, 2130968657
    };

    /**
     * A single id, at 0. The same id is position 0 of STYLEABLE_39, STYLEABLE_40, STYLEABLE_42 and
     * STYLEABLE_67, and position 1 of STYLEABLE_68.
     */
    public static final int[] STYLEABLE_142 = new int[]{
            16842948
    };

    /**
     * Three entries, 0 to 2. 16842960 leads it, as it leads STYLEABLE_123, while in STYLEABLE_56
     * the same id is at position 1.
     */
    public static final int[] STYLEABLE_143 = new int[]{
            16842960, 16842994, 16842995
    };
}
