package de.privevio.thesync;

/**
 * One contact. idNo, displayName and phoneNo feed the list rows. The other fields are filled only
 * from the vCard text by FileContactData.
 */
public class ContactData {
    /*
        RecyclerView uses this data
     */
    String idNo = null;
    String displayName = null;
    String phoneNo = null;
    /*
        We read/write full vCard
     */
    String vCard;        // full text of vcard
    /*
        vCard elements -- some not implemented yet.
     */
    String firstName;
    String middleName;
    String nickName;
    String lastName;
    String organisation;
    String webAddr;
    String title;

    ContactDataAddress workAddr;
    ContactDataAddress homeAddr;

    String homePhone;
    String workPhone;
    String mobilePhone;
    String faxPhone;
    ContactData(){}

    ContactData(String _idNo, String _displayName, String _phoneNo){
        idNo = _idNo;
        displayName = _displayName;
        phoneNo = _phoneNo;
    }

}
