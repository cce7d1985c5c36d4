// Stand-in for androsmex's CANSpecDO (the DNIe reader library is served by no registry here): a CAN with the
// holder's name and NIF.
package de.tsenger.androsmex.data;

public final class CANSpecDO {

    public final String can;
    public final String userName;
    public final String userNif;

    public CANSpecDO(String can, String userName, String userNif) {
        this.can = can;
        this.userName = userName;
        this.userNif = userNif;
    }
}
