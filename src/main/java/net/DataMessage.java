package net;

import procimg.ImageSnapshot;

public interface DataMessage extends Transportable
{
        /**
         * Length (the length field byte value)
         * @return  Length of the data to be put into the length field of the request/ response
         */
        public abstract int getDataLength();

        /**
         * Function code for the request/ response
         * @return  function code
         */
        public abstract int getFunctionCode();

        /**
         * Set the image for the request/ response
         * @param image ImageSnapshot
         */
        public abstract void setImage(ImageSnapshot image);

        /**
         * Method used for debugging
         * @return String in a form of hex numbers
         */
        public abstract String getHexMessage();

        /**
         * Method used for debugging
         * @return String in a for of encoded chars
         */
        public abstract String toByteString();
}
