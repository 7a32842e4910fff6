/*
 * Decodes a FASC-N hex string into its fields. The constructor calls Parse, which converts the hex
 * to binary and maps each 5-bit group to a character. It then cuts fixed character positions into
 * the public fields and maps two of the codes to names. Parse can be called again; it overwrites
 * the code fields, but the named fields keep their old values when no code matches. Intermediate
 * values are printed to standard output.
 */
package com.melbevio.keylink;

public class FascnParser {

    public String AgencyCode;
    public String SystemCode;
    public String CredentialNumber;
    public String CredentialSeries;
    public String IndividualCredentialIssue;
    public String PersonIdentifier;
    public String OrganizationCategory;
    public String OrganizationIdentifier;
    public String PersonOrganizationAssociation;
    public String OrganizationCategoryNamed;
    public String PersonOrganizationAssociationNamed;


    private String BCD_0 = "00001";
    private String BCD_1 = "10000";
    private String BCD_2 = "01000";
    private String BCD_3 = "11001";
    private String BCD_4 = "00100";
    private String BCD_5 = "10101";
    private String BCD_6 = "01101";
    private String BCD_7 = "11100";
    private String BCD_8 = "00010";
    private String BCD_9 = "10011";
    private String BCD_S = "11010";
    private String BCD_F = "10110";
    private String BCD_E = "11111";

    public FascnParser(String fascn){
        Parse(fascn);
    }

    public void Parse(String fascn){
        String binaryString = HexBinaryConverter.hexToBin(fascn);
        System.out.println(binaryString);
        String agencyCode = binaryString.substring(5,25);
        System.out.println("Agency Code BCD "+agencyCode);
        String fascnToBcd = "";
        // Reads 5 bits at a time. A group that matches no table entry adds nothing, which shifts
        // every later character left by one. A bit length that is not a multiple of 5 makes the
        // final substring throw.
        for(int index = 0; index < binaryString.length()-1; index=index+5){

            String currBin = binaryString.substring(index,index+5);
            if(BCD_0.equals(currBin)){
                fascnToBcd += "0";
            } else if (BCD_1.equals(currBin)){
                fascnToBcd += "1";
            } else if (BCD_2.equals(currBin)){
                fascnToBcd += "2";
            } else if (BCD_3.equals(currBin)){
                fascnToBcd += "3";
            } else if (BCD_4.equals(currBin)){
                fascnToBcd += "4";
            } else if (BCD_5.equals(currBin)){
                fascnToBcd += "5";
            } else if (BCD_6.equals(currBin)){
                fascnToBcd += "6";
            } else if (BCD_7.equals(currBin)){
                fascnToBcd += "7";
            } else if (BCD_8.equals(currBin)){
                fascnToBcd += "8";
            } else if (BCD_9.equals(currBin)){
                fascnToBcd += "9";
            } else if (BCD_S.equals(currBin)){
                fascnToBcd += "S";
            } else if (BCD_F.equals(currBin)){
                fascnToBcd += "F";
            } else if (BCD_E.equals(currBin)){
                fascnToBcd += "E";
            }
        }

        System.out.println("fascn converted "+fascnToBcd);
        // Positions are fixed, so the decoded string needs at least 38 characters or substring
        // throws. Indexes 0, 5, 10, 17, 19 and 21 are not copied into any field.
        AgencyCode=fascnToBcd.substring(1,5);
        SystemCode=fascnToBcd.substring(6,10);
        CredentialNumber=fascnToBcd.substring(11,17);
        CredentialSeries=fascnToBcd.substring(18,19);
        IndividualCredentialIssue=fascnToBcd.substring(20,21);
        PersonIdentifier=fascnToBcd.substring(22,32);
        OrganizationCategory=fascnToBcd.substring(32,33);
        OrganizationIdentifier=fascnToBcd.substring(33,37);
        PersonOrganizationAssociation=fascnToBcd.substring(37,38);

        // Only codes 1 to 4 get a name; any other code leaves OrganizationCategoryNamed unchanged,
        // which is null after the first parse.
        if(OrganizationCategory.equals("1")){
            OrganizationCategoryNamed="Federal";
        } else if (OrganizationCategory.equals("2")){
            OrganizationCategoryNamed="State";
        }else if (OrganizationCategory.equals("3")) {
            OrganizationCategoryNamed="Commericial";
        }else if (OrganizationCategory.equals("4")) {
            OrganizationCategoryNamed="Foreign";
        }
        // Only codes 1 to 7 get a name; any other code leaves PersonOrganizationAssociationNamed
        // unchanged.
        if(PersonOrganizationAssociation.equals("1")){
            PersonOrganizationAssociationNamed="Employee";
        }else if(PersonOrganizationAssociation.equals("2")){
            PersonOrganizationAssociationNamed="Civil";
        }else if(PersonOrganizationAssociation.equals("3")){
            PersonOrganizationAssociationNamed="Executive Staff";
        }else if(PersonOrganizationAssociation.equals("4")){
            PersonOrganizationAssociationNamed="Uniformed Service";
        }else if(PersonOrganizationAssociation.equals("5")){
            PersonOrganizationAssociationNamed="Contractor";
        }else if(PersonOrganizationAssociation.equals("6")){
            PersonOrganizationAssociationNamed="Organizational Affliate";
        }else if(PersonOrganizationAssociation.equals("7")) {
            PersonOrganizationAssociationNamed="Organizational Beneficiary";

        }


        System.out.format("Agency code %s System code %s CredentialNumber %s \n " +
                        "CredntialSeries %s IndividualCredntialIssue %s PersonID %s \n" +
                        " OrgCat %s OrgID %s POrgAss %s"
                ,AgencyCode,SystemCode,CredentialNumber,
                CredentialSeries,IndividualCredentialIssue,PersonIdentifier,
                OrganizationCategory,OrganizationIdentifier,PersonOrganizationAssociation );
        System.out.println();
    }

}
