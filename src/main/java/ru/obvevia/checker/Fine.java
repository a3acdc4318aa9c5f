/*
 * Plain holder for one fine: the request values regnum, regreg and stsnum plus the fields of one
 * service record, all public strings, with a discount flag derived in the constructor.
 */
package ru.obvevia.checker;

/**
 * One unpaid fine as FinesResultActivity builds it from the service's answer. Discounted fines
 * may be paid at half price until DateDiscount (yyyy-MM-dd).
 */
public class Fine {
    public String regnum, regreg, stsnum;
    public String id, DateDecis, DatePost, DivCode, Division, Summa, KoAPtext, NumPost,
            SupplierBillID, KoAPcode, DateDiscount;
    public boolean Discounted;

    public Fine(String regnum, String regreg, String stsnum, String id, String dateDecis,
                String datePost, String divCode, String division, String summa, String koapText,
                String numPost, String supplierBillID, String koapCode, String dateDiscount) {
        this.regnum = regnum;
        this.regreg = regreg;
        this.stsnum = stsnum;
        this.id = id;
        DateDecis = dateDecis;
        DatePost = datePost;
        DivCode = divCode;
        Division = division;
        Summa = summa;
        KoAPtext = koapText;
        NumPost = numPost;
        SupplierBillID = supplierBillID;
        KoAPcode = koapCode;
        DateDiscount = dateDiscount;
        // Computed once: any non-null date, such as '2016-03-25', sets it, and assigning
        // DateDiscount later does not update it.
        Discounted = dateDiscount != null;
    }
}
