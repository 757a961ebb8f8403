package com.zennetor.print;

public final class R {
  private R() {}

  public static final class id {
    public static int btnConcludeOrder = 0x7f080041;
    public static int btnDisableBackground = 0x7f080042;
    public static int btnEnableBackground = 0x7f080043;
    public static int btnListUsb = 0x7f080044;
    public static int btnPickPrinter = 0x7f080045;
    public static int btnRequestPermissions = 0x7f080046;
    public static int btnSavePrinter = 0x7f080047;
    public static int btnScanPrinter = 0x7f080048;
    public static int btnSyncDoneOrders = 0x7f080049;
    public static int btnTestPrinter = 0x7f08004a;
    public static int imgLogo = 0x7f080068;
    public static int inputPrinterMac = 0x7f08006a;
    public static int inputTenantId = 0x7f08006b;
    public static int radio58 = 0x7f080080;
    public static int radio80 = 0x7f080081;
    public static int radioPaperWidth = 0x7f080082;
    public static int radioSector = 0x7f080083;
    public static int radioSector1 = 0x7f080084;
    public static int radioSector2 = 0x7f080085;
    public static int radioSector3 = 0x7f080086;
    public static int radioSector4 = 0x7f080087;
    public static int radioSector5 = 0x7f080088;
    public static int txtBridgeStatus = 0x7f0800bf;
    public static int txtBridgeStatusDetail = 0x7f0800c0;

    private id() {}
  }

  public static final class layout {
    public static int activity_print_example = 0x7f0b001c;

    private layout() {}
  }
}
