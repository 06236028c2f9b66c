/*
 * Empty stand-in for the device's libiconv, which ScanActivity loads for ZBar's native code.
 * The ZBar stand-in (stubs/zbar) needs nothing of it; the library only has to load.
 */
