/*
 * Describes one entry of a Tarjeta's titulos list: its identifiers and name, the operators it
 * lists, two groups of four dates named for carga and recarga, the trips left, two savings
 * figures, a blocked flag, warnings and the last validation data. An instance is built with the
 * no-argument constructor and filled through fields or setters, or rebuilt from a Parcel. The
 * Parcel constructor and writeToParcel share one fixed sequence of twenty-three values. A field
 * that is added, removed or moved must change in both places at the same position.
 */
package com.zaltetro.bitsdk.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class Titulo implements Parcelable {


    public String idTitulo;
    public String nombreTitulo;
    public String perfilTitulo;
    public String fedtIndex;

    /**
     * Written with writeStringList and read back with createStringArrayList, so after unparcelling
     * it is an ArrayList of strings.
     */
    public List<String> operadores;

    public Date fechaInicioCarga;
    public Date fechaFinCarga;
    public Date fechaPrimerUsoCarga;
    public Date fechaTopeValidacionCarga;

    public Date fechaInicioRecarga;
    public Date fechaFinRecarga;
    public Date fechaPrimerUsoRecarga;
    public Date fechaTopeValidacionRecarga;

    /**
     * An Integer rather than an int, so it can hold null. The parcel code uses writeValue and
     * readValue, which store a type tag, so a null survives the round trip.
     */
    public Integer viajesDisponibles;
    public float ahorro;
    public float ahorroCO2;
    /**
     * Declared before numWarnings but parcelled after warningMessages. The parcel order, not the
     * declaration order, is what the two sides must agree on.
     */
    public boolean bloqueado;
    
    /**
     * Stored and parcelled on its own. Nothing in this class keeps it equal to the size of
     * warningMessages.
     */
    public int numWarnings;
    
    public List<String> warningMessages;

    public boolean allowBloqueoDesb;
    
    public Date fechaUltimaValidacion;
    public String lastValPoint;
    public int numViajeros;

    /**
     * Leaves the object fields null, including viajesDisponibles, the floats and ints at 0, and
     * the booleans false.
     */
    public Titulo()
    {

    }
    
    /**
     * Reads in the same order writeToParcel writes. Each Date comes back as a new deserialized
     * object, cast from readSerializable.
     */
    public Titulo(Parcel in) {
        idTitulo = in.readString();
        nombreTitulo = in.readString();
        perfilTitulo = in.readString();
        fedtIndex = in.readString();
        operadores = in.createStringArrayList();
        fechaInicioCarga = (Date) in.readSerializable();
        fechaFinCarga = (Date) in.readSerializable();
        fechaPrimerUsoCarga = (Date) in.readSerializable();
        fechaTopeValidacionCarga = (Date) in.readSerializable();
        fechaInicioRecarga = (Date) in.readSerializable();
        fechaFinRecarga = (Date) in.readSerializable();
        fechaPrimerUsoRecarga = (Date) in.readSerializable();
        fechaTopeValidacionRecarga = (Date) in.readSerializable();
        // readValue first reads the type tag that writeValue stored, so this returns either a
        // boxed number or null.
        viajesDisponibles = (Integer) in.readValue(Integer.class.getClassLoader());
        ahorro = in.readFloat();
        ahorroCO2 = in.readFloat();
        numWarnings = in.readInt();
        warningMessages = in.createStringArrayList();
        // Two consecutive bytes decode bloqueado and then allowBloqueoDesb. Swapping these two
        // reads would silently swap the flags, because both are single bytes and no error would be
        // raised.
        bloqueado = in.readByte() != 0;
        allowBloqueoDesb = in.readByte() != 0;
        fechaUltimaValidacion = (Date) in.readSerializable();
        lastValPoint = in.readString();
        numViajeros = in.readInt();
    }

    public float getAhorro() {
        return ahorro;
    }

    public float getAhorroCO2() {
        return ahorroCO2;
    }

    public Date getFechaFinCarga() {
        return fechaFinCarga;
    }

    public Date getFechaFinRecarga() {
        return fechaFinRecarga;
    }

    public Date getFechaInicioCarga() {
        return fechaInicioCarga;
    }

    public Date getFechaInicioRecarga() {
        return fechaInicioRecarga;
    }

    public Date getFechaPrimerUsoCarga() {
        return fechaPrimerUsoCarga;
    }

    public Date getFechaPrimerUsoRecarga() {
        return fechaPrimerUsoRecarga;
    }

    public Date getFechaTopeValidacionCarga() {
        return fechaTopeValidacionCarga;
    }

    public Date getFechaTopeValidacionRecarga() {
        return fechaTopeValidacionRecarga;
    }

    public Date getFechaUltimaValidacion() {
        return fechaUltimaValidacion;
    }

    public String getFedtIndex() {
        return fedtIndex;
    }

    public String getIdTitulo() {
        return idTitulo;
    }

    public String getLastValPoint() {
        return lastValPoint;
    }

    public String getNombreTitulo() {
        return nombreTitulo;
    }

    public int getNumViajeros() {
        return numViajeros;
    }

    public int getNumWarnings() {
        return numWarnings;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this Titulo.
     */
    public List<String> getOperadores() {
        return operadores;
    }

    public String getPerfilTitulo() {
        return perfilTitulo;
    }

    public Integer getViajesDisponibles() {
        return viajesDisponibles;
    }

    public List<String> getWarningMessages() {
        return warningMessages;
    }

    public boolean isAllowBloqueoDesb() {
        return allowBloqueoDesb;
    }

    public boolean isBloqueado() {
        return bloqueado;
    }

    public void setAhorro(float ahorro) {
        this.ahorro = ahorro;
    }

    public void setAhorroCO2(float ahorroCO2) {
        this.ahorroCO2 = ahorroCO2;
    }

    public void setAllowBloqueoDesb(boolean allowBloqueoDesb) {
        this.allowBloqueoDesb = allowBloqueoDesb;
    }

    public void setBloqueado(boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    public void setFechaFinCarga(Date fechaFinCarga) {
        this.fechaFinCarga = fechaFinCarga;
    }

    public void setFechaFinRecarga(Date fechaFinRecarga) {
        this.fechaFinRecarga = fechaFinRecarga;
    }

    public void setFechaInicioCarga(Date fechaInicioCarga) {
        this.fechaInicioCarga = fechaInicioCarga;
    }

    public void setFechaInicioRecarga(Date fechaInicioRecarga) {
        this.fechaInicioRecarga = fechaInicioRecarga;
    }

    public void setFechaPrimerUsoCarga(Date fechaPrimerUsoCarga) {
        this.fechaPrimerUsoCarga = fechaPrimerUsoCarga;
    }

    public void setFechaPrimerUsoRecarga(Date fechaPrimerUsoRecarga) {
        this.fechaPrimerUsoRecarga = fechaPrimerUsoRecarga;
    }

    public void setFechaTopeValidacionCarga(Date fechaTopeValidacionCarga) {
        this.fechaTopeValidacionCarga = fechaTopeValidacionCarga;
    }

    public void setFechaTopeValidacionRecarga(Date fechaTopeValidacionRecarga) {
        this.fechaTopeValidacionRecarga = fechaTopeValidacionRecarga;
    }

    public void setFechaUltimaValidacion(Date fechaUltimaValidacion) {
        this.fechaUltimaValidacion = fechaUltimaValidacion;
    }

    public void setFedtIndex(String fedtIndex) {
        this.fedtIndex = fedtIndex;
    }

    public void setIdTitulo(String idTitulo) {
        this.idTitulo = idTitulo;
    }

    public void setLastValPoint(String lastValPoint) {
        this.lastValPoint = lastValPoint;
    }

    public void setNombreTitulo(String nombreTitulo) {
        this.nombreTitulo = nombreTitulo;
    }

    public void setNumViajeros(int numViajeros) {
        this.numViajeros = numViajeros;
    }

    public void setNumWarnings(int numWarnings) {
        this.numWarnings = numWarnings;
    }

    public void setOperadores(List<String> operadores) {
        this.operadores = operadores;
    }

    public void setPerfilTitulo(String perfilTitulo) {
        this.perfilTitulo = perfilTitulo;
    }

    /**
     * Takes a primitive int and boxes it, so this setter cannot make the value null. Assigning the
     * public field directly can.
     */
    public void setViajesDisponibles(int viajesDisponibles) {
        this.viajesDisponibles = viajesDisponibles;
    }

    public void setWarningMessages(List<String> warningMessages) {
        this.warningMessages = warningMessages;
    }

    @Override
    public String toString() {
        // Emits the fields from idTitulo through warningMessages as JSON-like text. operadores,
        // allowBloqueoDesb, fechaUltimaValidacion, lastValPoint and numViajeros are left out.
        // viajesDisponibles is quoted like a string, so a null value prints as 'null'.
        return "\"Titulo\" : { " +
                " \"idTitulo\" : '" + idTitulo + '\'' +
                ", \"nombreTitulo\" : '" + nombreTitulo + '\'' +
                ", \"perfilTitulo\" : '" + perfilTitulo + '\'' +
                ", \"fedtIndex\" : '" + fedtIndex + '\'' +
                ", \"fechaInicioCarga\" : " + fechaInicioCarga +
                ", \"fechaFinCarga\" : " + fechaFinCarga +
                ", \"fechaPrimerUsoCarga\" : " + fechaPrimerUsoCarga +
                ", \"fechaTopeValidacionCarga\" : " + fechaTopeValidacionCarga +
                ", \"fechaInicioRecarga\" : " + fechaInicioRecarga +
                ", \"fechaFinRecarga\" : " + fechaFinRecarga +
                ", \"fechaPrimerUsoRecarga\" : " + fechaPrimerUsoRecarga +
                ", \"fechaTopeValidacionRecarga\" : " + fechaTopeValidacionRecarga +
                ", \"viajesDisponibles\" : '" + viajesDisponibles + '\'' +
                ", \"ahorro\" : " + ahorro +
                ", \"ahorroCO2\" : " + ahorroCO2 +
                ", \"bloqueado\" : " + bloqueado +
                ", \"numWarnings\" : " + numWarnings +
                ", \"warningMessages\" : " + warningMessages +
                '}';
    }

    /**
     * Tarjeta's readList finds this through Titulo's class loader when it rebuilds each list
     * element. It must stay public, static and named CREATOR.
     */
    public static final Creator<Titulo> CREATOR = new Creator<Titulo>() {
        @Override
        public Titulo createFromParcel(Parcel in) {
            return new Titulo(in);
        }

        @Override
        public Titulo[] newArray(int size) {
            return new Titulo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(idTitulo);
        parcel.writeString(nombreTitulo);
        parcel.writeString(perfilTitulo);
        parcel.writeString(fedtIndex);
        parcel.writeStringList(operadores);
        parcel.writeSerializable(fechaInicioCarga);
        parcel.writeSerializable(fechaFinCarga);
        parcel.writeSerializable(fechaPrimerUsoCarga);
        parcel.writeSerializable(fechaTopeValidacionCarga);
        parcel.writeSerializable(fechaInicioRecarga);
        parcel.writeSerializable(fechaFinRecarga);
        parcel.writeSerializable(fechaPrimerUsoRecarga);
        parcel.writeSerializable(fechaTopeValidacionRecarga);
        // writeValue puts a type tag before the number, so the reading side must use readValue,
        // not readInt.
        parcel.writeValue(viajesDisponibles);
        parcel.writeFloat(ahorro);
        parcel.writeFloat(ahorroCO2);
        parcel.writeInt(numWarnings);
        parcel.writeStringList(warningMessages);
        // Written as 1 or 0. Any non-zero byte reads back as true.
        parcel.writeByte((byte) (bloqueado ? 1 : 0));
        parcel.writeByte((byte) (allowBloqueoDesb ? 1 : 0));
        parcel.writeSerializable(fechaUltimaValidacion);
        parcel.writeString(lastValPoint);
        parcel.writeInt(numViajeros);
    }
}
